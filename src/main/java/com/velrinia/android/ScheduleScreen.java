/*
 * Builds the schedule tab as views made in code: a month calendar, the selected day's agenda,
 * pending invitation cards, an event detail dialog and a create/edit form. show() creates the
 * scroll container in body. load() fetches the displayed month from the overview endpoint, or
 * through fetchPages when that fails or is incomplete. render() then redraws body from the shared
 * events and invitations arrays. Month replies are cached in recent, with fetch times in cachedAt,
 * and a 45-second freshness window decides when the network is used again; a request serial drops
 * replies that arrive after the tab or the month changed. Saving, cancelling or deleting clears
 * the whole cache before reloading, while an attendance answer only calls load().
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its state between visits: the selected day, the displayed month and the loaded arrays
 * survive repeated show() calls, so returning to the tab within 45 seconds redraws without a
 * request.
 */
final class ScheduleScreen {
  final MainActivity activity;
  /**
   * Indonesian locale used for the localized date patterns, month and weekday names, and for
   * lowercasing both the search query and the searched text, so matching uses one set of case
   * rules.
   */
  final Locale locale = new Locale("id", "ID");
  /**
   * Device zone: server instants are converted into it for display and for day bucketing, new
   * picks are made in it, and its id is sent as the timezone field on save.
   */
  final ZoneId zone = ZoneId.systemDefault();
  /**
   * The agenda shows this day; move(), the day cells, the Today button and a successful save
   * change it together with month, so the two normally agree.
   */
  LocalDate selected = LocalDate.now();
  YearMonth month = YearMonth.now();
  /**
   * Both arrays are replaced by each accepted reply or cache hit; a reply missing either array
   * leaves an empty array here, never null.
   */
  JSONArray events = new JSONArray();
  JSONArray invitations = new JSONArray();
  LinearLayout body;
  /**
   * Already trimmed and lowercased by show(); an empty value lists every event of the selected
   * day.
   */
  String query = "";
  /**
   * Time of the last accepted reply in milliseconds. Zero means nothing loaded yet or the cache
   * was just cleared, which makes load() draw the skeleton on a cache miss.
   */
  long loadedAt;
  /**
   * Status id that a new event is created from. It is sent only with a POST and is reset to 0 when
   * an existing event is edited or when the form dialog closes.
   */
  long pendingStatusId = 0;
  /**
   * Serial of the latest load() call; each reply carries the serial it was started with and is
   * ignored when they differ.
   */
  int request;
  boolean calendarExpanded = false;
  /**
   * Replies per month in insertion order, at most eight. cachedAt stores each month's fetch time
   * and is put, evicted and cleared together with recent.
   */
  final Map<YearMonth, JSONObject> recent = new LinkedHashMap<>();
  final Map<YearMonth, Long> cachedAt = new LinkedHashMap<>();

  /**
   * Reads the same schedule_ui preference that the calendar toggle in render() writes, so the
   * expanded or collapsed state survives restarts.
   */
  ScheduleScreen(MainActivity activity) {
    this.activity = activity;
    calendarExpanded = activity.getSharedPreferences("schedule_ui", 0)
        .getBoolean("calendar_expanded", false);
  }

  /**
   * Gates render() and the reply handler in load(), so a late background reply never draws into
   * the tab after the user leaves it.
   */
  boolean active() {
    return activity.screen == 0 && activity.tab == 1;
  }

  /**
   * Rebuilds the container on every call and points body at the new column, which is what render()
   * and skeleton() fill.
   */
  void show(String keyword) {
    query = keyword == null ? "" : keyword.trim().toLowerCase(locale);
    activity.content.removeAllViews();

    ScrollView root = new ScrollView(activity);
    body = activity.col();
    body.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(24));
    root.setFillViewport(true);
    root.addView(body);
    activity.content.addView(root, new LinearLayout.LayoutParams(-1, -1));

    // Example: called 30 s after a load it only redraws; called two minutes later with data it
    // redraws the old data, then loads. With both arrays empty, placeholders appear instead while
    // load() runs.
    if (loadedAt > 0 && System.currentTimeMillis() - loadedAt < 45_000) {
      render();
    } else {
      if (events.length() > 0 || invitations.length() > 0) {
        render();
      } else {
        skeleton();
      }
      load();
    }
  }

  /**
   * Draws placeholder blocks shaped like render()'s layout (a title bar, a calendar box and three
   * two-line cards). The add button already works, so a new event can be started before any data
   * arrives. Returns early if show() has not yet created body.
   */
  void skeleton() {
    if (body == null) return;
    body.removeAllViews();

    LinearLayout title = activity.row();
    View titleLine = new View(activity);
    titleLine.setBackground(activity.bg(0xffe6efeb, 10));
    title.addView(titleLine, new LinearLayout.LayoutParams(0, activity.dp(30), 1));
    title.addView(activity.button("＋ Jadwal", () -> edit(null)));
    activity.add(body, title);
    activity.gap(body, 14);

    LinearLayout calendar = activity.col();
    calendar.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
    calendar.setBackground(activity.surface(0xffffffff, 16));
    View month = new View(activity);
    month.setBackground(activity.bg(0xffe6efeb, 10));
    activity.add(calendar, month);
    // The height is set after adding, because the view only has layout params once it has been
    // added to its parent.
    month.getLayoutParams().height = activity.dp(36);
    activity.add(body, calendar);
    activity.gap(body, 14);

    for (int i = 0; i < 3; i++) {
      LinearLayout card = activity.col();
      card.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
      card.setBackground(activity.surface(0xffffffff, 15));
      for (int j = 0; j < 2; j++) {
        View line = new View(activity);
        line.setBackground(activity.bg(j == 0 ? 0xffe2ebe7 : 0xffeff4f1, 7));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
            activity.dp(j == 0 ? 160 : 225), activity.dp(j == 0 ? 15 : 12));
        parameters.bottomMargin = activity.dp(10);
        card.addView(line, parameters);
      }
      activity.add(body, card);
      activity.gap(body, 10);
    }
  }

  /**
   * Reads every page of the month: the events list first, then the invitations list, each starting
   * at page 1 until page passes the last_page of the latest reply. A reply without last_page
   * counts as the final page; for example, last_page 3 requests pages 1, 2 and 3. The result has
   * the same data/invitations shape as the overview reply, so load() treats both alike. A failed
   * page call throws and discards everything read so far.
   */
  JSONObject fetchPages(YearMonth target) throws Exception {
    JSONArray all = new JSONArray();
    JSONArray pending = new JSONArray();
    // Group 0 collects the month's events, group 1 its invitations; both are read page by page.
    for (int group = 0; group < 2; group++) {
      int page = 1;
      int last;
      do {
        JSONObject source = Api.call(activity,
            "schedule/events?month=" + target + (group == 1 ? "&invitations=1" : "")
                + "&page=" + page, "GET", null);
        JSONArray data = source.optJSONArray("data");
        if (data != null) {
          for (int i = 0; i < data.length(); i++) {
            Object item = data.get(i);
            // Items are copied as they are, including non-objects; render() skips those later
            // through optJSONObject.
            if (group == 0) all.put(item);
            else pending.put(item);
          }
        }
        // Re-read on every page, so the loop follows whatever page count the server reported last.
        last = source.optInt("last_page", 1);
        page++;
      } while (page <= last);
    }
    return new JSONObject().put("data", all).put("invitations", pending);
  }

  /**
   * Loads the displayed month. A cached copy is drawn at once, and no request follows if it is
   * under 45 s old. Otherwise the overview endpoint is asked; fetchPages is used instead when the
   * overview is limited, lacks either array, or answers 404.
   */
  void load() {
    // Captured so the reply is matched to the month it was requested for, even if month changes
    // while the request runs.
    YearMonth target = month;
    // Incremented even when a fresh cache makes this call return early, which also voids any older
    // reply still in flight.
    int serial = ++request;
    JSONObject cached = recent.get(target);
    if (cached != null) {
      events = cached.optJSONArray("data");
      invitations = cached.optJSONArray("invitations");
      if (events == null) events = new JSONArray();
      if (invitations == null) invitations = new JSONArray();
      // The arrays are swapped in even when the tab is hidden; only the drawing waits for
      // active().
      if (active()) render();

      // Repeat network work only after the cached calendar has
      // become stale.
      long stamp = cachedAt.getOrDefault(target, 0L);
      if (System.currentTimeMillis() - stamp < 45_000) return;
    } else if (loadedAt == 0) {
      skeleton();
    }
    activity.async(() -> {
      try {
        JSONObject combined = Api.call(activity,
            "schedule/overview?month=" + target, "GET", null);
        // Any of the three conditions means the combined reply cannot be trusted as complete, so
        // every page is fetched instead.
        if (combined.optBoolean("limited")
            || combined.optJSONArray("data") == null
            || combined.optJSONArray("invitations") == null) {
          return fetchPages(target);
        }
        return combined;
      } catch (Api.Failure failure) {
        // Fall back to the paginated endpoints when the overview endpoint is missing.
        if (failure.status == 404) return fetchPages(target);
        // Failures other than 404, including those from fetchPages, propagate out of the work
        // lambda unchanged.
        throw failure;
      }
    }, response -> {
      // Discard a response that completed after the user left the tab or moved
      // to a different month.
      if (!active() || serial != request || !target.equals(month)) return;
      events = response.optJSONArray("data");
      invitations = response.optJSONArray("invitations");
      if (events == null) events = new JSONArray();
      if (invitations == null) invitations = new JSONArray();

      // One timestamp for the whole screen, not per month; show() and refreshIfNeeded() compare
      // against it.
      loadedAt = System.currentTimeMillis();
      recent.put(target, response);
      cachedAt.put(target, loadedAt);
      // Drop the earliest inserted month once more than eight are cached.
      if (recent.size() > 8) {
        // Re-putting an already cached month does not change LinkedHashMap insertion order, so the
        // month removed is the one first cached, not the least recently viewed. Example: visiting
        // nine distinct months evicts the first of them.
        YearMonth oldest = recent.keySet().iterator().next();
        recent.remove(oldest);
        cachedAt.remove(oldest);
      }

      render();
    });
  }

  /**
   * Parses an ISO-8601 instant; an empty or malformed string throws DateTimeParseException to the
   * caller.
   */
  ZonedDateTime time(String raw) {
    return Instant.parse(raw).atZone(zone);
  }

  /**
   * Gives day, short Indonesian month, year, then hour and minute joined by a dot in the device
   * zone.
   */
  String format(String raw) {
    return time(raw)
        .format(DateTimeFormatter.ofPattern("d MMM yyyy · HH.mm", locale));
  }

  /**
   * Tests whether the event overlaps the zone-local day [midnight, next midnight). Both
   * comparisons are strict: an event from 23:00 to the next midnight counts only for its first
   * day, and a zero-length event exactly at midnight matches no day. Because the bounds come from
   * atStartOfDay, 23- and 25-hour days are handled.
   */
  boolean onDay(JSONObject event, LocalDate day) {
    Instant start = day.atStartOfDay(zone).toInstant();
    Instant end = day.plusDays(1).atStartOfDay(zone).toInstant();
    return Instant.parse(event.optString("starts_at")).isBefore(end)
        && Instant.parse(event.optString("ends_at")).isAfter(start);
  }

  /**
   * Maps an attendance value to its label; anything else, including invited or an empty value,
   * shows as awaiting a reply.
   */
  String response(String value) {
    switch (value) {
      case "accepted":
        return "Hadir";
      case "declined":
        return "Tidak hadir";
      case "tentative":
        return "Mungkin";
      default:
        return "Menunggu jawaban";
    }
  }

  /**
   * Anything besides meeting or appointment, including other and empty, shows as Kegiatan; form()
   * sends other for its third kind.
   */
  String kind(String value) {
    return "meeting".equals(value) ? "Meeting"
        : "appointment".equals(value) ? "Janji temu" : "Kegiatan";
  }

  /**
   * Redraws body: a toolbar with reload and add, the month navigator, an optional 6×7 day grid,
   * then the selected day's events filtered by query, an empty-state card when none match, pending
   * invitations, and a zone note.
   */
  void render() {
    // Skips drawing when the tab is hidden or show() has not run yet, since replies can arrive at
    // any time.
    if (!active() || body == null) return;
    body.removeAllViews();

    LinearLayout toolbar = activity.row();
    TextView title = activity.label("Agenda Anda");
    title.setTextSize(16);
    toolbar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    toolbar.addView(activity.button("↻", this::load));
    toolbar.addView(activity.button("＋ Jadwal", () -> edit(null)));
    activity.add(body, toolbar);
    activity.gap(body, 10);

    LinearLayout calendar = activity.col();
    calendar.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
    calendar.setBackground(activity.surface(0xffffffff, 18));
    LinearLayout nav = activity.row();
    nav.addView(activity.button("‹", () -> move(-1)));
    String monthName = month.atDay(1)
        .format(DateTimeFormatter.ofPattern("MMMM yyyy", locale));
    TextView monthLabel = activity.label(monthName);
    monthLabel.setGravity(Gravity.CENTER);
    nav.addView(monthLabel, new LinearLayout.LayoutParams(0, -2, 1));
    nav.addView(activity.button("›", () -> move(1)));
    activity.add(calendar, nav);
    // Flips the flag, stores it in the preferences read by the constructor, and redraws at once.
    Button toggleCalendar = activity.button(calendarExpanded
        ? "⌃ Sembunyikan kalender" : "⌄ Tampilkan kalender", () -> {
      calendarExpanded = !calendarExpanded;
      activity.getSharedPreferences("schedule_ui", 0).edit()
          .putBoolean("calendar_expanded", calendarExpanded).apply();
      render();
    });
    activity.add(calendar, toggleCalendar);

    if (calendarExpanded) {
      activity.gap(calendar, 8);
      LinearLayout weekdays = activity.row();
      for (String weekday : new String[] {"Sen", "Sel", "Rab", "Kam", "Jum",
          "Sab", "Min"}) {
        TextView label = activity.text(weekday, 13, 0xff3f5559);
        label.setGravity(Gravity.CENTER);
        weekdays.addView(label, new LinearLayout.LayoutParams(0, activity.dp(25), 1));
      }
      activity.add(calendar, weekdays);

      LocalDate start = month.atDay(1);
      // getValue runs from 1 for Monday to 7 for Sunday, so subtracting value−1 moves back to the
      // Monday on or before the 1st. Example: a month starting on Thursday (4) starts the grid
      // three days earlier.
      start = start.minusDays(start.getDayOfWeek().getValue() - 1);
      // Six weeks cover any month: a 31-day month starting on Sunday fills rows one to six.
      // Leading and trailing cells show days of the neighbouring months.
      for (int week = 0; week < 6; week++) {
        LinearLayout days = activity.row();
        for (int dayOffset = 0; dayOffset < 7; dayOffset++) {
          LocalDate day = start.plusDays(week * 7 + dayOffset);
          int count = 0;
          // For each of the 42 cells every event is scanned; cancelled events are not counted, so
          // they never produce the dot, although the day list still shows them dimmed.
          for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.optJSONObject(i);
            if (item != null && !"cancelled".equals(item.optString("status"))
                && onDay(item, day)) count++;
          }
          boolean isSelected = day.equals(selected);
          boolean isPast = day.isBefore(LocalDate.now());
          TextView cell = activity.text(day.getDayOfMonth()
              + (count > 0 ? "\n•" : ""), 13, isSelected ? 0xffffffff : 0xff0b5f67);
          cell.setGravity(Gravity.CENTER);
          cell.setBackground(activity.bg(isSelected ? 0xff0e7c86
              : day.equals(LocalDate.now()) ? 0xffffe5cb : 0, 10));
          // Past days are dimmed most and this takes priority over the weaker dimming of days
          // outside the displayed month.
          cell.setAlpha(isPast ? .38f : YearMonth.from(day).equals(month) ? 1 : .55f);
          cell.setContentDescription(day.format(DateTimeFormatter
              .ofPattern("EEEE d MMMM yyyy", locale)) + ", " + count + " jadwal");
          cell.setSelected(isSelected);
          // Disabled past cells ignore taps, so the grid cannot select an earlier day.
          cell.setEnabled(!isPast);
          // A tap on a neighbouring month's day switches the month and loads it; a tap inside the
          // month only redraws with the new selection.
          cell.setOnClickListener(ignored -> {
            selected = day;
            if (!YearMonth.from(day).equals(month)) {
              month = YearMonth.from(day);
              load();
            } else {
              render();
            }
          });
          days.addView(cell, new LinearLayout.LayoutParams(0, activity.dp(36), 1));
        }
        activity.add(calendar, days);
      }
      // Jumps to today's month through load(), which uses the cache if that month was fetched
      // recently.
      Button today = activity.button("Hari ini", () -> {
        selected = LocalDate.now();
        month = YearMonth.from(selected);
        load();
      });
      activity.add(calendar, today);
    }
    activity.add(body, calendar);
    activity.gap(body, 14);

    TextView selectedTitle = activity.label(selected.format(DateTimeFormatter
        .ofPattern("EEEE, d MMMM", locale)));
    activity.add(body, selectedTitle);
    activity.gap(body, 8);
    int visible = 0;
    // Counts only the entries still invited and scheduled, the same ones the loop below lists.
    int pending = 0;
    for (int i = 0; i < invitations.length(); i++) {
      JSONObject invite = invitations.optJSONObject(i);
      if (invite != null && "invited".equals(invite.optString("my_response"))
          && "scheduled".equals(invite.optString("status"))) pending++;
    }
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.optJSONObject(i);
      if (event == null || !onDay(event, selected)) continue;
      // The query matches a substring of title, description or location, all lowercased with the
      // same locale as the query.
      String search = (event.optString("title") + " " + event.optString("description")
          + " " + event.optString("location")).toLowerCase(locale);
      if (query.isEmpty() || search.contains(query)) {
        addCard(body, event);
        visible++;
      }
    }
    if (visible == 0) {
      LinearLayout empty = activity.col();
      empty.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(20));
      empty.setBackground(activity.surface(0xffffffff, 16));
      activity.add(empty, activity.label(query.isEmpty()
          ? "Hari ini masih lapang" : "Tidak ada jadwal yang cocok"));
      activity.gap(empty, 8);
      activity.add(empty, activity.text("Atur janji temu, meeting, atau kegiatan bersama.",
          14, 0xff3f5559));
      activity.add(body, empty);
    }

    if (pending > 0) {
      activity.gap(body, 16);
      activity.add(body, activity.label(pending + " undangan menunggu jawaban"));
      activity.gap(body, 8);
      for (int i = 0; i < invitations.length(); i++) {
        JSONObject event = invitations.optJSONObject(i);
        if (event != null && "invited".equals(event.optString("my_response"))
            && "scheduled".equals(event.optString("status"))) addCard(body, event);
      }
    }
    activity.gap(body, 10);
    activity.add(body, activity.text("Waktu perangkat · " + zone.getId(), 13, 0xff3f5559));
  }

  /**
   * Reloads only when more than 45 s have passed. loadedAt is stamped before load() runs, so a
   * second call within 45 s returns here even if that load is unfinished, and load() does not show
   * the skeleton because loadedAt is no longer 0.
   */
  void refreshIfNeeded() {
    if (System.currentTimeMillis() - loadedAt <= 45_000) return;
    loadedAt = System.currentTimeMillis();
    load();
  }

  /**
   * Example: from the current month, move(1) selects the 1st of next month; moving back into the
   * current month selects today instead.
   */
  void move(int direction) {
    month = month.plusMonths(direction);
    selected = month.equals(YearMonth.now()) ? LocalDate.now() : month.atDay(1);
    load();
  }

  /**
   * Adds one tappable summary card (kind and status, title, time range, location) followed by a
   * gap; cancelled events are dimmed and labelled as cancelled whatever the user's answer was.
   */
  void addCard(LinearLayout parent, JSONObject event) {
    LinearLayout card = activity.col();
    card.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
    card.setBackground(activity.surface(0xffffffff, 14));
    if ("cancelled".equals(event.optString("status"))) card.setAlpha(.6f);
    String state = "cancelled".equals(event.optString("status")) ? "Dibatalkan"
        : response(event.optString("my_response"));
    activity.add(card, activity.text(kind(event.optString("kind"))
        + " · " + state, 13, 0xff3f5559));
    activity.gap(card, 4);
    activity.add(card, activity.label(event.optString("title")));
    activity.gap(card, 5);
    // The end part shows only hour and minute, even when the event ends on a later day.
    activity.add(card, activity.text(format(event.optString("starts_at"))
        + " – " + time(event.optString("ends_at"))
            .format(DateTimeFormatter.ofPattern("HH.mm")), 13, 0xff3f5559));
    // When the cleaned location is empty, the location line is left out.
    String where = DisplayFormat.clean(event.opt("location"));
    if (!where.isEmpty()) {
      activity.gap(card, 4);
      activity.add(card, activity.text(where, 13, 0xff3f5559));
    }
    // Tapping fetches the event again by id, so the dialog shows server data rather than the list
    // copy.
    card.setOnClickListener(ignored -> detail(event.optLong("id")));
    activity.add(parent, card);
    activity.gap(parent, 8);
  }

  /**
   * getJSONObject throws if the reply lacks an event object, and then no dialog opens.
   */
  void detail(long id) {
    activity.async(() -> Api.call(activity, "schedule/events/" + id, "GET", null),
        response -> showDetail(response.getJSONObject("event")));
  }

  /**
   * Builds a detail dialog for one event. The meeting button, the copy-link button and the
   * external link depend on kind, status, meeting_url and join key. Managers get edit, cancel and
   * delete with series scopes; other users get attendance buttons. Every event gets a button that
   * hands it to the device calendar app.
   */
  void showDetail(JSONObject event) {
    LinearLayout layout = activity.col();
    layout.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(layout);
    activity.add(layout, activity.label(format(event.optString("starts_at"))));
    activity.gap(layout, 5);
    activity.add(layout, activity.text("Sampai "
        + format(event.optString("ends_at")), 14, 0xff3f5559));
    activity.add(layout, activity.text("Zona jadwal · " + event.optString("timezone"),
        13, 0xff3f5559));
    activity.gap(layout, 8);
    // A non-empty series_id marks a recurring event and decides below whether the cancel and
    // delete choices offer series scopes.
    boolean recurring = !event.optString("series_id", "").isEmpty();
    if (recurring) {
      // Any rule other than monthly is shown as weekly.
      String cadence = "monthly".equals(event.optString("repeat_rule"))
          ? "Bulanan" : "Mingguan";
      activity.add(layout, activity.text("↻ " + cadence + " · "
          + event.optInt("series_total", 0) + " pertemuan dalam rangkaian",
          12, 0xff0e7c86));
      activity.gap(layout, 8);
    }
    activity.gap(layout, 4);
    String note = DisplayFormat.clean(event.opt("description"));
    String place = DisplayFormat.clean(event.opt("location"));
    String meetingUrl = DisplayFormat.clean(event.opt("meeting_url"));
    if (!note.isEmpty()) {
      activity.add(layout, activity.text(note, 14, 0xff0b5f67));
      activity.gap(layout, 12);
    }
    if (!place.isEmpty()) {
      activity.add(layout, activity.text("Lokasi: " + place, 14, 0xff0b5f67));
      activity.gap(layout, 12);
    }
    boolean cancelled = "cancelled".equals(event.optString("status"));
    // Created before the buttons are added so their handlers can dismiss it; the buttons go into
    // layout, which the dialog already hosts through scroll.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(event.optString("title") + (cancelled ? " · Dibatalkan" : ""))
        .setView(scroll)
        .setNegativeButton("Tutup", null)
        .create();

    // The in-app meeting button appears only for non-cancelled meetings without an external URL.
    if (!cancelled && "meeting".equals(event.optString("kind")) && meetingUrl.isEmpty()) {
      long starts = java.time.Instant.parse(event.optString("starts_at")).toEpochMilli();
      long ends = java.time.Instant.parse(event.optString("ends_at")).toEpochMilli();
      long now = System.currentTimeMillis();
      // The meeting room opens 30 minutes before the start and closes 30 minutes after the end.
      boolean open = now >= starts - 1_800_000 && now <= ends + 1_800_000;
      long id = event.optLong("id");
      Button join = activity.button(open
              ? "🎥 Gabung Meeting Konekta" : "🎥 Meeting Konekta", () -> {
        dialog.dismiss();
        activity.joinCall("meeting:" + id, false);
      });
      join.setBackground(activity.bg(open ? 0xff0e7c86 : 0xffebf0eb, 12));
      join.setTextColor(open ? 0xffffffff : 0xff3f5559);
      join.setEnabled(open);
      activity.add(layout, join);
      activity.gap(layout, 6);
      if (!open) {
        // The hint depends only on whether the start is still ahead; after the window closes it
        // says the meeting has ended.
        activity.add(layout, activity.text(now < starts
            ? "Ruang meeting dapat dibuka 30 menit sebelum jadwal."
            : "Meeting ini telah berakhir.", 12, 0xff3f5559));
      }

      String joinKey = event.optString("meeting_join_key", "");
      // Shown only when the event has a join key, which is URL-encoded into the copied link.
      if (!joinKey.isEmpty()) {
        String joinUrl = "https://web.konekta.example/?meeting=" + Uri.encode(joinKey);
        activity.add(layout, activity.button("⧉ Salin tautan meeting", () -> {
          ClipboardManager clipboard = (ClipboardManager)
              activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
          clipboard.setPrimaryClip(ClipData.newPlainText("Meeting Konekta", joinUrl));
          activity.toast("Tautan meeting disalin");
        }));
      }
      activity.gap(layout, 8);
    }
    if (!cancelled && meetingUrl.startsWith("https://")) {
      activity.add(layout, activity.button("Buka tautan meeting ↗",
          () -> activity.external(meetingUrl)));
    }

    JSONArray participants = event.optJSONArray("participants");
    activity.gap(layout, 12);
    // A missing participants array counts as 0, and non-object entries are skipped in the list.
    activity.add(layout, activity.label("Peserta · " + (participants == null ? 0 : participants.length())));
    if (participants != null) {
      for (int i = 0; i < participants.length(); i++) {
        JSONObject participant = participants.optJSONObject(i);
        if (participant == null) continue;
        activity.gap(layout, 8);
        activity.add(layout, activity.text(participant.optString("name") + " · "
            + response(participant.optString("response")), 14, 0xff0b5f67));
      }
    }
    activity.gap(layout, 16);

    // Cancelled events offer no edit, cancel or attendance actions; delete below is still offered
    // to managers.
    if (!cancelled) {
      if (event.optBoolean("can_manage")) {
        activity.add(layout, activity.button("Edit jadwal", () -> {
          dialog.dismiss();
          edit(event);
        }));
        activity.add(layout, activity.button("Batalkan jadwal", () -> {
          // The chosen index picks from scopes, so option order must stay single, future, all;
          // with the single option of a non-series event, only single can be sent.
          String[] options = recurring
              ? new String[] {"Hanya pertemuan ini", "Pertemuan ini dan berikutnya", "Seluruh rangkaian"}
              : new String[] {"Hanya jadwal ini"};
          String[] scopes = {"single", "future", "all"};

          new AlertDialog.Builder(activity)
              .setTitle("Batalkan jadwal")
              .setItems(options, (ignored, choice) -> {
                String scope = scopes[choice];
                new AlertDialog.Builder(activity)
                    .setTitle("Batalkan pertemuan?")
                    .setMessage("Peserta tetap dapat melihat penanda pembatalan untuk jadwal dalam cakupan yang Anda pilih.")
                    .setNegativeButton("Kembali", null)
                    .setPositiveButton("Batalkan", (ignoredConfirm, confirm) ->
                        activity.async(() -> Api.call(activity,
                            "schedule/events/" + event.optLong("id")
                                + "?action=cancel&scope=" + scope,
                            "DELETE", null), response -> {
                          dialog.dismiss();
                          // affected defaults to 1 when the reply omits it.
                          activity.toast(response.optInt("affected", 1)
                              + " jadwal dibatalkan");
                          // Clear every month that may contain a moved or
                          // cancelled occurrence before fetching the current one.
                          loadedAt = 0; recent.clear(); cachedAt.clear(); load();
                        }))
                    .show();
              })
              .setNegativeButton("Tutup", null)
              .show();
        }));
      } else {
        // Each button sends its value with the event's version; success clears the cached months,
        // as cancel does, so the answer is fetched even within 45 s of the last load.
        String[] values = {"accepted", "tentative", "declined"};
        for (String value : values) {
          activity.add(layout, activity.button(response(value), () ->
              activity.async(() -> Api.call(activity, "schedule/events/"
                      + event.optLong("id") + "/response", "PUT",
                  new JSONObject().put("response", value)
                      .put("version", event.optInt("version"))), response -> {
                dialog.dismiss();
                activity.toast("Jawaban kehadiran tersimpan");
                loadedAt = 0; recent.clear(); cachedAt.clear(); load();
              })));
        }
      }
    }
    // Unlike cancel, delete is offered to managers even for events already cancelled.
    if (event.optBoolean("can_manage")) {
      activity.gap(layout, 9);
      Button delete = activity.button("🗑 Hapus jadwal", () -> {
        String[] options = recurring
            ? new String[] {"Hanya pertemuan ini", "Pertemuan ini dan berikutnya", "Seluruh rangkaian"}
            : new String[] {"Hanya jadwal ini"};
        String[] scopes = {"single", "future", "all"};
        new AlertDialog.Builder(activity)
            .setTitle("Pilih jadwal yang dihapus")
            .setItems(options, (ignored, choice) -> {
              String scope = scopes[choice];
              // The confirmation text follows the chosen index, matching the scope sent.
              String detail = choice == 0
                  ? "Hanya satu pertemuan ini yang dihapus."
                  : choice == 1
                  ? "Pertemuan sebelumnya tetap tersimpan. Pertemuan ini dan semua setelahnya akan dihapus."
                  : "Semua pertemuan dalam rangkaian ini akan dihapus.";
              new AlertDialog.Builder(activity)
                  .setTitle("Hapus jadwal permanen?")
                  .setMessage(detail + "\nJadwal akan hilang dari kalender peserta. Tindakan ini tidak bisa dibatalkan.")
                  .setNegativeButton("Kembali", null)
                  .setPositiveButton("Hapus", (ignoredConfirm, confirm) ->
                      activity.async(() -> Api.call(activity,
                          "schedule/events/" + event.optLong("id")
                              + "?action=delete&scope=" + scope,
                          "DELETE", null), response -> {
                        dialog.dismiss();
                        int affected = response.optInt("affected", 1);
                        activity.toast(affected + " pertemuan dihapus");
                        loadedAt = 0; recent.clear(); cachedAt.clear(); load();
                      }))
                  .show();
            })
            .setNegativeButton("Batal", null)
            .show();
      });
      delete.setTextColor(0xffb5434b);
      delete.setBackground(activity.bg(0xfffff0f1, 12));
      activity.add(layout, delete);
    }

    // Hands title, times, location, and description (with the meeting URL appended on a new line)
    // to the calendar insert screen. Any exception, such as no app handling the intent or an
    // unparsable time, becomes a toast.
    Button save = activity.button("Simpan ke kalender perangkat", () -> {
      try {
        Intent intent = new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, event.optString("title"))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                Instant.parse(event.optString("starts_at")).toEpochMilli())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                Instant.parse(event.optString("ends_at")).toEpochMilli())
            .putExtra(CalendarContract.Events.EVENT_LOCATION, place)
            .putExtra(CalendarContract.Events.DESCRIPTION,
                note + (meetingUrl.isEmpty() ? "" : "\n" + meetingUrl));
        activity.startActivity(intent);
      } catch (Exception error) {
        activity.toast("Aplikasi kalender belum tersedia di perangkat ini.");
      }
    });
    activity.add(layout, save);
    dialog.show();
    // Widens the window to full width after show(), once the dialog's window has been set up.
    dialog.getWindow().setLayout(-1, -2);
  }

  /**
   * Stores the status id before opening an empty form, so the POST in form() can send it as
   * source_status_id.
   */
  void newFromStatus(long statusId) {
    pendingStatusId = statusId;
    edit(null);
  }

  /**
   * Fetches contacts and then the capabilities flag before opening the form. Editing an existing
   * event clears any pending status id. A failing contacts call is not caught here, so no form
   * opens.
   */
  void edit(JSONObject event) {
    if (event != null) pendingStatusId = 0;
    activity.async(() -> {
      JSONObject contacts = Api.call(activity, "contacts", "GET", null);
      // Recurrence stays disabled when the capabilities request fails.
      try {
        JSONObject capabilities = Api.call(activity, "schedule/capabilities",
            "GET", null);
        // The flag rides along in the contacts object under a key of its own, read back in the
        // result handler.
        contacts.put("_recurrence_enabled",
            capabilities.optBoolean("recurrence", false));
      } catch (Exception ignored) {
        contacts.put("_recurrence_enabled", false);
      }
      return contacts;
    }, response -> form(event, response.optJSONArray("contacts")
        , response.optBoolean("_recurrence_enabled", false)));
  }

  /**
   * Builds and validates the create/edit dialog. Recurrence controls appear for new events when
   * supported, or for supported series edits with a scope choice. The start and end pickers share
   * range, and the invite picker mutates participants directly. Save sends POST or PATCH, then
   * clears the cache and reloads the saved event's month.
   */
  void form(JSONObject existing, JSONArray contacts, boolean recurrenceSupported) {
    LinearLayout layout = activity.col();
    layout.setPadding(activity.dp(18), 0, activity.dp(18), activity.dp(12));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(layout);

    EditText title = activity.input("Judul jadwal", false);
    EditText where = activity.input("Lokasi (opsional)", false);
    EditText meetingUrl = activity.input("Tautan meeting HTTPS (opsional)", false);
    EditText note = activity.input("Catatan", true);
    // Length limits for each field.
    title.setFilters(new InputFilter[] {new InputFilter.LengthFilter(180)});
    where.setFilters(new InputFilter[] {new InputFilter.LengthFilter(250)});
    meetingUrl.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1000)});
    note.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3000)});
    Spinner kind = new Spinner(activity);
    String[] kinds = {"Meeting", "Janji temu", "Kegiatan"};
    kind.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_dropdown_item, kinds));
    // A series edit needs server support and a non-empty series_id; any other edit sends no scope
    // or repeat fields.
    boolean editingRecurrence = existing != null && recurrenceSupported
        && !existing.optString("series_id", "").isEmpty();

    Spinner editScope = new Spinner(activity);
    String[] scopeOptions = {"Hanya pertemuan ini", "Pertemuan ini dan berikutnya", "Seluruh rangkaian"};
    String[] scopeValues = {"single", "future", "all"};
    editScope.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_dropdown_item, scopeOptions));

    Spinner recurrence = new Spinner(activity);
    String[] options = {"Tidak berulang", "Setiap minggu", "Setiap bulan"};
    String[] values = {"none", "weekly", "monthly"};
    recurrence.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_dropdown_item, options));
    // Presets the current rule, and any rule other than monthly maps to weekly.
    if (editingRecurrence) recurrence.setSelection(
        "monthly".equals(existing.optString("repeat_rule")) ? 2 : 1);
    LinearLayout repeatGroup = activity.col();
    repeatGroup.setPadding(activity.dp(10), activity.dp(9), activity.dp(10), activity.dp(8));
    repeatGroup.setBackground(activity.surface(0xffeff6f2, 13));
    activity.add(repeatGroup, activity.label("Pengulangan"));
    activity.add(repeatGroup, recurrence);
    TextView countLabel = activity.text("Jumlah pertemuan", 12, 0xff3f5559);
    activity.add(repeatGroup, countLabel);
    EditText count = activity.input("Jumlah pertemuan", false);
    count.setInputType(InputType.TYPE_CLASS_NUMBER);
    count.setSingleLine(true);
    // A series being edited starts from its remaining occurrences; a new one from 12.
    count.setText(editingRecurrence ? String.valueOf(Math.max(1,
        existing.optInt("series_remaining", 1))) : "12");
    activity.add(repeatGroup, count);
    TextView hint = activity.text("Tiap pertemuan memiliki tautan meeting dan undangan tersendiri.", 11, 0xff3f5559);
    activity.add(repeatGroup, hint);
    // Shows the count controls only for a repeating choice. For new series it also resets the
    // count to 6 for monthly or 12 for weekly; when editing, the series-based count is kept.
    Runnable updateRecurrenceVisibility = () -> {
      String selected = values[recurrence.getSelectedItemPosition()];
      boolean repeating = !"none".equals(selected);
      countLabel.setVisibility(repeating ? View.VISIBLE : View.GONE);
      count.setVisibility(repeating ? View.VISIBLE : View.GONE);
      hint.setVisibility(repeating ? View.VISIBLE : View.GONE);
      if ("monthly".equals(selected) && !editingRecurrence) count.setText("6");
      if ("weekly".equals(selected) && !editingRecurrence) count.setText("12");
    };
    recurrence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateRecurrenceVisibility.run();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    if (editingRecurrence) {
      editScope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Editing only one occurrence hides the recurrence controls.
          repeatGroup.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
          if (position == 1) count.setText(String.valueOf(Math.max(1, existing.optInt("series_remaining", 1))));
          if (position == 2) count.setText(String.valueOf(Math.max(1, existing.optInt("series_total", 1))));
        }
        @Override public void onNothingSelected(AdapterView<?> p) {}
      });
      // Hidden at first, matching the scope spinner's default first item.
      repeatGroup.setVisibility(View.GONE);
    }

    if (existing != null) {
      title.setText(existing.optString("title"));
      where.setText(DisplayFormat.clean(existing.opt("location")));
      meetingUrl.setText(DisplayFormat.clean(existing.opt("meeting_url")));
      note.setText(DisplayFormat.clean(existing.opt("description")));
      // Spinner positions 0, 1 and 2 match meeting, appointment and other, the same order used to
      // build the request.
      kind.setSelection("appointment".equals(existing.optString("kind")) ? 1
          : "other".equals(existing.optString("kind")) ? 2 : 0);
    }

    // Example: editing today at 14:20 starts at 15:00; at 23:20 the start rolls to midnight of the
    // next day. Other selected days start at 09:00. Existing events keep their stored instants,
    // and new ones last one hour.
    ZonedDateTime initialStart = existing == null
        ? (selected.equals(LocalDate.now()) ? ZonedDateTime.now(zone)
            .plusHours(1).withMinute(0).withSecond(0).withNano(0)
            : selected.atTime(9, 0).atZone(zone)) : time(existing.optString("starts_at"));
    ZonedDateTime initialEnd = existing == null
        ? initialStart.plusHours(1) : time(existing.optString("ends_at"));
    // An array so the picker and the label lambdas can replace either end in place.
    ZonedDateTime[] range = {initialStart, initialEnd};
    Button startButton = activity.button("", () -> {});
    Button endButton = activity.button("", () -> {});
    Runnable refreshRange = () -> {
      startButton.setText("Mulai · " + range[0].format(DateTimeFormatter
          .ofPattern("d MMM yyyy HH.mm", locale)));
      endButton.setText("Selesai · " + range[1].format(DateTimeFormatter
          .ofPattern("d MMM yyyy HH.mm", locale)));
    };
    startButton.setOnClickListener(ignored -> pick(range, 0, refreshRange));
    endButton.setOnClickListener(ignored -> pick(range, 1, refreshRange));
    refreshRange.run();

    activity.add(layout, activity.label("Judul")); activity.add(layout, title);
    activity.gap(layout, 8); activity.add(layout, kind);
    // A series edit shows the scope spinner plus repeat group; new events show the group only when
    // supported; other edits show neither.
    if (editingRecurrence) {
      activity.gap(layout, 8);
      activity.add(layout, activity.label("Terapkan perubahan pada"));
      activity.add(layout, editScope);
      activity.gap(layout, 6);
      activity.add(layout, activity.text("Mengubah satu pertemuan tidak memengaruhi jadwal lainnya.", 12, 0xff3f5559));
      activity.add(layout, repeatGroup);
    } else if (existing == null && recurrenceSupported) {
      activity.gap(layout, 8);
      activity.add(layout, repeatGroup);
    }
    activity.add(layout, startButton); activity.gap(layout, 5);
    activity.add(layout, endButton); activity.gap(layout, 8);
    activity.add(layout, where); activity.gap(layout, 8);
    activity.add(layout, meetingUrl); activity.gap(layout, 8);
    activity.add(layout, note); activity.gap(layout, 12);

    // participants holds the selected account ids, and names holds every choosable person with a
    // label; both keep insertion order.
    Set<Long> participants = new LinkedHashSet<>();
    Map<Long, String> names = new LinkedHashMap<>();
    if (contacts != null) for (int i = 0; i < contacts.length(); i++) {
      JSONObject contact = contacts.optJSONObject(i);
      // The current account is left out of the choices.
      if (contact != null && contact.optLong("id") != activity.myId) {
        names.put(contact.optLong("id"), DisplayFormat.clean(contact.opt("local_display_name")).isEmpty()
            ? contact.optString("display_name", "Pengguna")
            : DisplayFormat.clean(contact.opt("local_display_name")));
      }
    }
    if (existing != null) {
      JSONArray existingParticipants = existing.optJSONArray("participants");
      if (existingParticipants != null) for (int i = 0; i < existingParticipants.length(); i++) {
        JSONObject participant = existingParticipants.optJSONObject(i);
        if (participant != null && participant.optLong("account_id") != activity.myId) {
          // Existing participants are preselected and their names override contact labels, so
          // people no longer in contacts can still be unchecked.
          participants.add(participant.optLong("account_id"));
          names.put(participant.optLong("account_id"), participant.optString("name"));
        }
      }
    }
    Button choose = activity.button("Undang dari kontak · " + participants.size() + " dipilih",
        () -> pickPeople(names, participants, () -> {}));
    // Replaces the click action given at construction with one that refreshes the selected count
    // when the picker closes.
    choose.setOnClickListener(ignored -> pickPeople(names, participants,
        () -> choose.setText("Undang dari kontak · " + participants.size() + " dipilih")));
    activity.add(layout, choose);
    activity.gap(layout, 6);
    activity.add(layout, activity.text("Undangan muncul di Jadwal Sapa peserta.", 13, 0xff3f5559));

    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(existing == null ? "Buat Jadwal Sapa" : "Edit Jadwal Sapa")
        .setView(scroll)
        .setNegativeButton("Batal", null)
        .setPositiveButton("Simpan jadwal", null)
        .create();
    // The save action is attached after show() via getButton, so a failed check leaves the dialog
    // open instead of closing it.
    dialog.setOnShowListener(ignored -> {
      Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      saveButton.setOnClickListener(v -> {
        // The trimmed title must have at least 2 characters, and the end must be strictly after
        // the start.
        if (title.getText().toString().trim().length() < 2) {
          title.setError("Isi judul minimal 2 karakter");
          return;
        }
        if (!range[1].isAfter(range[0])) {
          activity.toast("Waktu selesai harus setelah waktu mulai.");
          return;
        }
        // Disabled so a second tap cannot send the request again while it is in flight.
        saveButton.setEnabled(false);
        activity.async(() -> {
          try {
            JSONObject request = new JSONObject()
                .put("title", title.getText().toString().trim())
                .put("kind", new String[] {"meeting", "appointment", "other"}[kind.getSelectedItemPosition()])
                .put("starts_at", range[0].toInstant().toString())
                .put("ends_at", range[1].toInstant().toString())
                .put("timezone", zone.getId())
                .put("location", where.getText().toString().trim())
                .put("meeting_url", meetingUrl.getText().toString().trim().isEmpty()
                    ? JSONObject.NULL : meetingUrl.getText().toString().trim())
                .put("description", note.getText().toString())
                .put("participant_ids", new JSONArray(participants));
            if (existing != null) {
              request.put("version", existing.optInt("version"));
              if (editingRecurrence) {
                String scope = scopeValues[editScope.getSelectedItemPosition()];
                request.put("scope", scope);
                // A single-occurrence edit sends only the scope; wider scopes also send the repeat
                // rule and, unless none, a count.
                if (!"single".equals(scope)) {
                  String repeat = values[recurrence.getSelectedItemPosition()];
                  request.put("repeat", repeat);
                  if (!"none".equals(repeat)) {
                    int quantity;
                    try { quantity = Integer.parseInt(count.getText().toString().trim()); }
                    catch (Exception error) { throw new IllegalArgumentException("Isi jumlah pertemuan yang valid."); }
                    // Series edits accept 1–24 monthly or 1–52 weekly occurrences.
                    if (quantity < 1 || ("monthly".equals(repeat) && quantity > 24)
                        || ("weekly".equals(repeat) && quantity > 52)) {
                      throw new IllegalArgumentException("Maksimal 24 jadwal bulanan atau 52 jadwal mingguan.");
                    }
                    request.put("repeat_count", quantity);
                  }
                }
              }
            } else if (recurrenceSupported) {
              String repeat = values[recurrence.getSelectedItemPosition()];
              request.put("repeat", repeat);
              if (!"none".equals(repeat)) {
                int quantity;
                try { quantity = Integer.parseInt(count.getText().toString().trim()); }
                catch (Exception error) { throw new IllegalArgumentException("Isi jumlah pertemuan yang valid."); }
                // New series need at least 2 occurrences, since 1 would not repeat: 2–24 monthly
                // or 2–52 weekly.
                if (quantity < 2 || ("monthly".equals(repeat) && quantity > 24)
                    || ("weekly".equals(repeat) && quantity > 52)) {
                  throw new IllegalArgumentException("Gunakan 2–24 pertemuan bulanan atau 2–52 pertemuan mingguan.");
                }
                request.put("repeat_count", quantity);
              }
            }
            // Only a new event carries the source status id.
            if (existing == null && pendingStatusId > 0)
              request.put("source_status_id", pendingStatusId);
            return Api.call(activity, "schedule/events"
                    + (existing == null ? "" : "/" + existing.optLong("id")),
                existing == null ? "POST" : "PATCH", request);
          } catch (Exception error) {
            // Any failure, whether a validation message or a network error, re-enables Save on the
            // UI thread before rethrowing, so the user can correct the input and retry.
            activity.runOnUiThread(() -> saveButton.setEnabled(true));
            throw error;
          }
        }, response -> {
          dialog.dismiss();
          String saved;
          // created_count and affected both default to 1 when absent; a created count above 1
          // takes priority in the message.
          if (response.optInt("created_count", 1) > 1)
            saved = response.optInt("created_count") + " pertemuan berulang dibuat";
          else if (response.optInt("affected", 1) > 1)
            saved = response.optInt("affected") + " pertemuan diperbarui";
          else
            saved = "Jadwal tersimpan";
          String message = response.optInt("conflicts") > 0
              ? saved + " · Periksa jadwal yang bertabrakan."
              : saved;
          activity.toast(message);
          // Jump to the saved event's month and reload with an empty cache.
          month = YearMonth.from(selected = range[0].toLocalDate());
          loadedAt = 0; recent.clear(); cachedAt.clear(); load();
        });
      });
    });
    // Runs on every close, whether saved or cancelled, so a status id never carries over into a
    // later form.
    dialog.setOnDismissListener(ignored -> pendingStatusId = 0);
    dialog.show();
    dialog.getWindow().setLayout(-1, -2);
    // Lets the dialog shrink when the keyboard opens, keeping the lower fields reachable.
    dialog.getWindow().setSoftInputMode(
        android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  /**
   * Chains a date picker into a 24-hour time picker for one end of range, then runs done to
   * relabel. The other end is not adjusted; save rejects an end that is not after the start.
   */
  void pick(ZonedDateTime[] range, int index, Runnable done) {
    ZonedDateTime current = range[index];
    new DatePickerDialog(activity, (picker, year, month0, day) ->
        new TimePickerDialog(activity, (times, hour, minute) -> {
          // The date picker's month is zero-based, hence +1; seconds become zero, and a time that
          // falls in a daylight-saving gap is shifted forward by atZone.
          range[index] = LocalDateTime.of(year, month0 + 1, day, hour, minute).atZone(zone);
          done.run();
        }, current.getHour(), current.getMinute(), true).show(),
        current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
  }

  /**
   * Shows a searchable checkbox list over names and edits selected in place as boxes change, so
   * the changes stay even if the dialog is cancelled. done runs on both Done and cancel.
   */
  void pickPeople(Map<Long, String> names, Set<Long> selected, Runnable done) {
    LinearLayout layout = activity.col();
    layout.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(8));
    EditText search = activity.input("Cari kontak", false);
    activity.add(layout, search);
    ScrollView scroll = new ScrollView(activity);
    LinearLayout people = activity.col();
    scroll.addView(people);
    layout.addView(scroll, new LinearLayout.LayoutParams(-1, activity.dp(300)));
    for (Map.Entry<Long, String> entry : names.entrySet()) {
      CheckBox box = new CheckBox(activity);
      box.setText(entry.getValue());
      box.setTextSize(14);
      box.setChecked(selected.contains(entry.getKey()));
      box.setOnCheckedChangeListener((view, checked) -> {
        // Caps invitations at 50. Unchecking the box re-enters this listener with checked false,
        // which removes an id that was never added.
        if (checked && selected.size() >= 50) {
          box.setChecked(false);
          activity.toast("Maksimal 50 peserta undangan.");
          return;
        }
        Long id = entry.getKey();
        if (checked) selected.add(id);
        else selected.remove(id);
      });
      people.addView(box);
    }
    // An empty contact list shows guidance instead of a blank dialog.
    if (names.isEmpty()) activity.add(people, activity.text(
        "Kontak belum tersedia. Sinkronkan kontak atau mulai percakapan terlebih dahulu.",
        14, 0xff3f5559));
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      // Hides checkboxes whose lowercased label lacks the typed text; the empty-contacts hint is
      // not a CheckBox and stays visible.
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        for (int i = 0; i < people.getChildCount(); i++) {
          View child = people.getChildAt(i);
          if (child instanceof CheckBox) {
            String label = ((CheckBox) child).getText().toString().toLowerCase(locale);
            child.setVisibility(label.contains(value.toString().toLowerCase(locale))
                ? View.VISIBLE : View.GONE);
          }
        }
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    new AlertDialog.Builder(activity)
        .setTitle("Undang pengguna")
        .setView(layout)
        .setPositiveButton("Selesai", (dialog, which) -> done.run())
        .setOnCancelListener(dialog -> done.run())
        .show();
  }
}
