/*
 * Builds the shared-projects tab inside the host activity: a searchable list of projects from the
 * "projects" endpoint, and a detail view of one project with its sections, goals, tasks, meeting
 * minutes (MoM) and members. The field list is the one container that both views draw into, while
 * project and detail hold the open project; a null detail means the list is showing. loadProject
 * fetches a project, renderDetail draws it, and each dialog posts its change to the API and then
 * reloads the project. While a detail is open, a main-looper handler polls the minutes endpoint
 * and redraws only the minutes block; show, loadProjects and loadProject each cancel that polling
 * first.
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Shared projects: list, detail with sections, goals, tasks, meeting minutes (MoM) and members.
final class ProjectsScreen {
    /**
     * Activity that supplies the view helpers, the API context, the current account id (myId) and
     * the navigation state that active() reads.
     */
    final MainActivity host;
    /**
     * query is trimmed and lowercased by setQuery, and its empty default matches every project;
     * project is the "project" object from the current detail response.
     */
    LinearLayout list; String query = ""; JSONObject project;
    /** The form that showDialog opened last; each save closes it once the server accepts. */
    AlertDialog openForm;
    /**
     * Holds only the MoM sheets, so polling can redraw them without rebuilding the rest of the
     * detail.
     */
    LinearLayout minutesContainer;
    /**
     * Full response of projects/{id}, or null in list mode, which setQuery uses to decide whether
     * to reload the list; polling replaces its "minutes" and "tasks" arrays in place.
     */
    JSONObject detail;
    /**
     * The handler is bound to the main looper, so the refresh and its reposting run on the UI
     * thread; the single runnable instance lets removeCallbacks cancel exactly the pending
     * refresh.
     */
    final Handler minuteHandler = new Handler(Looper.getMainLooper()); final Runnable minuteRefresh = () -> refreshMeetingData();
    ProjectsScreen(MainActivity host) { this.host = host; }
    /**
     * True only on screen 0, tab 2, in project mode and while the activity is not finishing;
     * loaders check it so responses that arrive after the user has left are dropped.
     */
    boolean active() { return host.screen == 0 && host.tab == 2 && host.inProjectMode() && !host.isFinishing(); }

    /**
     * Rebuilds the tab from scratch: it cancels polling, clears the host content, adds the header
     * with the create button and a fresh list container, then starts loading.
     */
    void show() {
        stopMinutePolling(); host.content.removeAllViews();
        ScrollView sv = new ScrollView(host); sv.setFillViewport(true); sv.setBackgroundColor(0xfffafbf9);
        LinearLayout root = host.col(); root.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(22));
        LinearLayout head = host.row(); LinearLayout t = host.col(); t.addView(host.label("Proyek bersama"));
        t.addView(host.text("Acara sekali jalan atau kerja yang berlanjut", 11, 0xff71817b)); head.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        Button create = host.button("＋ Buat", this::createProject); create.setTextColor(0xffffffff); create.setBackground(host.bg(0xff087f74, 12));
        head.addView(create, new LinearLayout.LayoutParams(-2, host.dp(42))); host.add(root, head); host.gap(root,12);
        list = host.col(); host.add(root,list); sv.addView(root); host.content.addView(sv, new LinearLayout.LayoutParams(-1,-1)); loadProjects();
    }
    /**
     * Null becomes "", which every string contains; for example "  Wisuda " becomes "wisuda". The
     * reload runs only in list mode, so typing while a project is open does not leave the detail.
     */
    void setQuery(String q) { query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT); if (detail == null) loadProjects(); }
    /**
     * Swaps the list contents for a centred message; does nothing before show has created the
     * container.
     */
    void loading(String s) { if (list == null) return; list.removeAllViews(); TextView v=host.text(s,13,0xff71817b); v.setGravity(Gravity.CENTER); v.setPadding(0,host.dp(34),0,host.dp(34)); host.add(list,v); }

    /**
     * Returns silently when the tab is inactive; otherwise it shows the loading message, and
     * renderProjects receives the response.
     */
    void loadProjects() {
        stopMinutePolling(); if (!active()) return; loading("Memuat proyek…");
        host.async(() -> Api.call(host,"projects","GET",null), this::renderProjects);
    }
    /**
     * Checks active() again because the user may have left during the request.
     */
    void renderProjects(JSONObject r) {
        if (!active() || list == null) return;
        JSONArray rows = r.optJSONArray("data"); list.removeAllViews(); int shown=0;
        if (rows != null) for (int i=0; i<rows.length(); i++) {
            JSONObject p=rows.optJSONObject(i); if(p==null)continue;
            String title=p.optString("title","Proyek"), desc=p.optString("description","");
            // Title and description are joined by a space, lowercased and tested against the
            // query; for example "Wisuda" with description "Gedung A" matches the query "gedung
            // a".
            if (!(title+" "+desc).toLowerCase(Locale.ROOT).contains(query)) continue; shown++;
            // isNull is also true when the key is missing, so a project with no organization_id is
            // labelled personal.
            LinearLayout card=card(); TextView tag=host.text(kindName(p.optString("kind"))+"  ·  "+(p.isNull("organization_id")?"Pribadi":"Organisasi"),11,0xff258376); tag.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
            host.add(card,tag); host.gap(card,5); host.add(card,host.label(title)); if(!desc.isEmpty()){host.gap(card,3);host.add(card,host.text(desc,12,0xff60736d));}
            host.gap(card,8); host.add(card,host.text(p.optInt("goal_count")+" tujuan  ·  "+p.optInt("task_count")+" tugas  ·  "+p.optString("period_label","Tanpa periode"),11,0xff71817b));
            // Each click listener captures its own p, so the card opens the detail of the project
            // it shows.
            card.setOnClickListener(v->loadProject(p.optLong("id"))); host.add(list,card); host.gap(list,9);
        }
        // shown counts only the cards that passed the filter, so this card covers both an empty
        // server list and a search with no match; its wording depends on whether a query is set.
        if (shown==0) { LinearLayout e=card(); host.add(e,host.label(query.isEmpty()?"Belum ada proyek":"Proyek tidak ditemukan")); host.gap(e,5); host.add(e,host.text(query.isEmpty()?"Buat proyek pertama. Organisasi bisa dipilih nanti; proyek pribadi juga bisa dibagikan dengan undangan.":"Coba kata pencarian lain.",12,0xff71817b)); host.add(list,e); }
    }
    /**
     * Any kind other than ongoing or recurring, including a missing one, gets the one-off label.
     */
    String kindName(String k){ return "ongoing".equals(k)?"Berkelanjutan":("recurring".equals(k)?"Berulang":"Sekali jalan"); }
    LinearLayout card(){ LinearLayout c=host.col(); c.setPadding(host.dp(13),host.dp(12),host.dp(13),host.dp(12)); c.setBackground(host.surface(0xffffffff,14)); return c; }
    /**
     * Multi-line fields show 2 to 5 lines.
     */
    EditText field(String h, boolean multi){ EditText e=host.input(h,multi); if(multi){e.setMinLines(2);e.setMaxLines(5);} e.setInputType(multi?131073:16385); return e; }
    LinearLayout dialogForm(){ LinearLayout b=host.col(); b.setPadding(host.dp(18),host.dp(10),host.dp(18),host.dp(8)); return b; }
    /**
     * Stacks a small caption, a 4dp gap, the input and a 9dp gap.
     */
    void addField(LinearLayout p,String label,View v){ host.add(p,host.text(label,12,0xff55736a)); host.gap(p,4); host.add(p,v); host.gap(p,9); }

    /**
     * Fetches workspaces first, so the organization spinner can be filled; the dialog is built in
     * the callback.
     */
    void createProject(){ host.async(()->Api.call(host,"workspaces","GET",null),ws->{
        JSONArray orgs=ws.optJSONArray("organizations"); LinearLayout b=dialogForm(); EditText title=field("Contoh: Wisuda Pa xxxx",false), desc=field("Hasil yang ingin dicapai (opsional)",true); Spinner kind=spinner(new String[]{"Sekali jalan","Berkelanjutan","Berulang"});
        // Spinner position 0 is a personal project and position i+1 is orgs[i]; the save handler
        // maps back with o-1.
        ArrayList<String> opts=new ArrayList<>(); opts.add("Proyek pribadi"); if(orgs!=null) for(int i=0;i<orgs.length();i++) opts.add(orgs.optJSONObject(i).optString("name","Organisasi"));
        Spinner org=spinner(opts.toArray(new String[0])); addField(b,"Nama proyek",title); addField(b,"Ringkasan",desc); addField(b,"Jenis proyek",kind); addField(b,"Organisasi (opsional)",org);
        // A trimmed name shorter than 2 characters shows a toast and keeps the form open. kinds
        // follows the order of the kind spinner labels. Choosing spinner position 2 sends the id
        // of orgs[1]. On success it opens the new project when the response includes "project",
        // otherwise it reloads the list.
        showDialog("Buat proyek",b,()->{ String n=title.getText().toString().trim(); if(n.length()<2){host.toast("Nama proyek minimal 2 karakter");return;} try{ String[] kinds={"one_off","ongoing","recurring"}; JSONObject body=new JSONObject().put("title",n).put("description",desc.getText().toString().trim()).put("kind",kinds[kind.getSelectedItemPosition()]); int o=org.getSelectedItemPosition(); if(o>0&&orgs!=null)body.put("organization_id",orgs.optJSONObject(o-1).optLong("id")); host.async(()->Api.call(host,"projects","POST",body),r->{openForm.dismiss();JSONObject p=r.optJSONObject("project"); if(p!=null)loadProject(p.optLong("id")); else loadProjects(); host.toast("Proyek dibuat");}); }catch(Exception e){host.error(e);} });
    }); }
    Spinner spinner(String[] values){ Spinner s=new Spinner(host); ArrayAdapter<String> a=new ArrayAdapter<>(host,android.R.layout.simple_spinner_item,values); a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(a); return s; }
    /**
     * The positive button's click listener is replaced once the dialog is shown, so pressing Save
     * only runs save and does not auto-dismiss; this lets save callbacks reject input and leave
     * the form open.
     */
    void showDialog(String title,LinearLayout form,Runnable save){ ScrollView sv=new ScrollView(host); sv.addView(form); AlertDialog d=openForm=new AlertDialog.Builder(host).setTitle(title).setView(sv).setPositiveButton("Simpan",null).setNegativeButton("Batal",null).create(); d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->save.run())); d.show(); d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->save.run()); }

    /**
     * Clears detail and project before the request, so manager() reports false and the list
     * placeholder shows until the response arrives. The callback drops the result if the tab is
     * inactive, otherwise it stores it, renders and starts polling.
     */
    void loadProject(long id){ stopMinutePolling(); detail=null; project=null; if(list!=null){list.removeAllViews();host.add(list,host.text("Memuat rincian proyek…",13,0xff71817b));}
        host.async(()->Api.call(host,"projects/"+id,"GET",null),r->{ if(!active())return; detail=r; project=r.optJSONObject("project"); renderDetail(); startMinutePolling(); }); }
    /**
     * The current account manages the project if it owns it or appears in members with role owner
     * or manager; returns false when no project is loaded.
     */
    boolean manager(){ if(project==null)return false; long me=host.myId; if(project.optLong("owner_account_id")==me)return true; JSONArray mem=detail.optJSONArray("members"); if(mem!=null)for(int i=0;i<mem.length();i++){JSONObject m=mem.optJSONObject(i); if(m.optLong("account_id")==me && ("owner".equals(m.optString("role"))||"manager".equals(m.optString("role")))) return true;} return false; }
    /**
     * Rebuilds the whole list container. The back button nulls project and detail before
     * reloading, so setQuery filters the list again.
     */
    void renderDetail(){ if(!active()||list==null||project==null)return; list.removeAllViews(); Button back=host.button("‹ Semua proyek",()->{project=null;detail=null;loadProjects();}); host.add(list,back); host.gap(list,9);
        LinearLayout c=card(); host.add(c,host.text(kindName(project.optString("kind"))+"  ·  "+(project.isNull("organization_id")?"Pribadi":"Organisasi"),11,0xff258376)); host.gap(c,4); host.add(c,host.label(project.optString("title","Proyek"))); if(!project.optString("description","").isEmpty()){host.gap(c,5);host.add(c,host.text(project.optString("description"),12,0xff60736d));}
        // Counts are the array lengths, and a missing array counts as 0.
        int goals=detail.optJSONArray("goals")==null?0:detail.optJSONArray("goals").length(), tasks=detail.optJSONArray("tasks")==null?0:detail.optJSONArray("tasks").length(), minutes=detail.optJSONArray("minutes")==null?0:detail.optJSONArray("minutes").length(); host.gap(c,8); host.add(c,host.text(goals+" tujuan  ·  "+tasks+" tugas  ·  "+minutes+" MoM",11,0xff71817b)); host.add(list,c); host.gap(list,10);
        // Only a non-manager whose own membership response is "invited" sees the join button;
        // accepting reloads the project through projectResponse.
        if(!manager() && myProjectResponse().equals("invited")){ Button j=host.button("Gabung ke proyek",()->projectResponse("accepted")); j.setTextColor(0xffffffff); j.setBackground(host.bg(0xff087f74,11)); host.add(list,j); host.gap(list,9); }
        // Managers get the section, goal, invite and task actions; the MoM action also appears for
        // accepted members, through canWriteMinutes.
        LinearLayout actions=host.row(); actions.setGravity(Gravity.LEFT); actions.setOrientation(LinearLayout.HORIZONTAL); if(manager()){ action(actions,"＋ Bagian",this::createSection); action(actions,"＋ Tujuan",this::createGoal); action(actions,"Undang",this::inviteMember);} if(canWriteMinutes())action(actions,"＋ MoM",this::saveMinutes); if(manager())action(actions,"＋ Tugas",this::createTask);
        HorizontalScrollView actionScroll=new HorizontalScrollView(host); actionScroll.setHorizontalScrollBarEnabled(false); actionScroll.addView(actions); host.add(list,actionScroll); host.gap(list,11);
        // Sections appear as one horizontal row of chips, each with a 6dp right margin.
        section("Bagian"); JSONArray sections=detail.optJSONArray("sections"); if(sections==null||sections.length()==0)host.add(list,host.text("Belum dikelompokkan",12,0xff71817b)); else{ LinearLayout row=host.row();row.setOrientation(LinearLayout.HORIZONTAL);for(int i=0;i<sections.length();i++){JSONObject s=sections.optJSONObject(i);TextView t=host.text(s.optString("title"),11,0xff32675d);t.setPadding(host.dp(9),host.dp(6),host.dp(9),host.dp(6));t.setBackground(host.bg(0xffedf6f1,18));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.rightMargin=host.dp(6);row.addView(t,lp);}host.add(list,row);} 
        host.gap(list,11); section("Tujuan"); JSONArray goalRows=detail.optJSONArray("goals"); if(goalRows==null||goalRows.length()==0)host.add(list,host.text("Tujuan menjadi hasil yang ingin dicapai dalam proyek atau periode ini.",12,0xff71817b)); else for(int i=0;i<goalRows.length();i++){JSONObject g=goalRows.optJSONObject(i);LinearLayout gc=card();host.add(gc,host.text(g.optString("period_label","Tujuan")+"  ·  "+g.optString("status","active"),10,0xff258376));host.gap(gc,4);host.add(gc,host.label(g.optString("title")));if(!g.optString("description","").isEmpty()){host.gap(gc,4);host.add(gc,host.text(g.optString("description"),12,0xff60736d));}host.add(list,gc);host.gap(list,7);}
        section("Tugas & tanggung jawab"); JSONArray taskRows=detail.optJSONArray("tasks"); if(taskRows==null||taskRows.length()==0)host.add(list,host.text("Tugas dapat berasal dari rapat atau ditambahkan langsung.",12,0xff71817b)); else for(int i=0;i<taskRows.length();i++)renderTask(taskRows.optJSONObject(i));
        section("Catatan rapat (MoM)"); minutesContainer=host.col(); host.add(list,minutesContainer); renderMinutes();
        section("Anggota"); JSONArray members=detail.optJSONArray("members"); if(members!=null)for(int i=0;i<members.length();i++){JSONObject m=members.optJSONObject(i);host.add(list,host.text(m.optString("display_name")+" · "+m.optString("role")+" · "+m.optString("response"),12,0xff60736d));} }
    /**
     * Returns the response of the current account's member entry, or "" when there is no detail or
     * no matching entry, so callers' equals checks simply fail.
     */
    String myProjectResponse(){JSONArray m=detail==null?null:detail.optJSONArray("members");if(m!=null)for(int i=0;i<m.length();i++){JSONObject o=m.optJSONObject(i);if(o.optLong("account_id")==host.myId)return o.optString("response");}return "";}
    void action(LinearLayout r,String t,Runnable a){Button b=host.button(t,a);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,host.dp(40));p.rightMargin=host.dp(6);r.addView(b,p);}
    void section(String t){host.gap(list,8);TextView h=host.label(t);h.setTextSize(15);host.add(list,h);host.gap(list,6);}
    /**
     * A task is editable by managers, by a user who accepted it, or by its creator.
     */
    boolean taskCanUpdate(JSONObject t){String r=t.optString("my_response","");return manager()||"accepted".equals(r)||t.optLong("created_by")==host.myId;}
    /**
     * Progress shows only when above 0. The score default of -1 marks it absent, so a score of 0
     * still shows. Response buttons appear only for an invited user, and Validasi only for
     * managers on done tasks not yet approved. The button row is attached only when it holds at
     * least one button.
     */
    void renderTask(JSONObject t){if(t==null)return;LinearLayout c=card();host.add(c,host.label(t.optString("title","Tugas")));String what=t.optString("what",""),how=t.optString("how","");if(!what.isEmpty()){host.gap(c,3);host.add(c,host.text("Apa: "+what,12,0xff60736d));}if(!how.isEmpty()){host.gap(c,3);host.add(c,host.text("Bagaimana: "+how,12,0xff60736d));}String due=t.optString("due_at","");if(due.isEmpty())due="Tanpa tenggat";String st=t.optString("status","open");host.gap(c,6);host.add(c,host.text(due+" · "+statusName(st)+(t.optInt("progress")>0?" · "+t.optInt("progress")+"%":"")+(t.optInt("score",-1)>=0?" · skor "+t.optInt("score")+"/100":""),11,0xff71817b));JSONArray people=t.optJSONArray("assignees");if(people!=null)for(int i=0;i<people.length();i++){JSONObject p=people.optJSONObject(i);host.add(c,host.text("PIC: "+p.optString("display_name")+" · "+responseName(p.optString("response")),11,0xff387469));}if(!t.optString("review_note","").isEmpty())host.add(c,host.text("Validasi: "+t.optString("review_note"),11,0xff60736d));LinearLayout row=host.row();row.setGravity(Gravity.LEFT);String resp=t.optString("my_response","");long id=t.optLong("id");if("invited".equals(resp)){host.add(row,host.button("Sanggup",()->taskResponse(id,"accepted")));host.add(row,host.button("Butuh bantuan",()->taskResponse(id,"need_help")));}if(taskCanUpdate(t))host.add(row,host.button("Ubah status",()->changeTaskStatus(t)));if(manager()&&"done".equals(st)&&!"approved".equals(t.optString("validation_status")))host.add(row,host.button("Validasi",()->reviewTask(id)));if(row.getChildCount()>0){host.gap(c,7);host.add(c,row);}host.add(list,c);host.gap(list,7);}
    /**
     * The radio dialog preselects the current status, or the first entry for an unknown status. A
     * tap dismisses the dialog and PATCHes the status; "done" also sends progress 100. The project
     * is then reloaded.
     */
    void changeTaskStatus(JSONObject t){String[]labels={"Belum mulai","Dikerjakan","Butuh bantuan","Selesai"},keys={"open","doing","blocked","done"};int cur=0;for(int i=0;i<keys.length;i++)if(keys[i].equals(t.optString("status")))cur=i;new AlertDialog.Builder(host).setTitle("Perbarui status: "+t.optString("title","Tugas")).setSingleChoiceItems(labels,cur,(d,w)->{d.dismiss();try{JSONObject body=new JSONObject().put("status",keys[w]);if("done".equals(keys[w]))body.put("progress",100);host.async(()->Api.call(host,"projects/"+project.optLong("id")+"/tasks/"+t.optLong("id"),"PATCH",body),r->{host.toast("Status tugas diperbarui");loadProject(project.optLong("id"));});}catch(Exception e){host.error(e);}}).setNegativeButton("Batal",null).show();}
    /**
     * Unknown or missing status values display as not started.
     */
    String statusName(String s){return "doing".equals(s)?"Dikerjakan":("blocked".equals(s)?"Butuh bantuan":("done".equals(s)?"Selesai":"Belum mulai"));}
    /**
     * Any response other than accepted, need_help or declined displays as waiting.
     */
    String responseName(String s){return "accepted".equals(s)?"sanggup":("need_help".equals(s)?"butuh bantuan":("declined".equals(s)?"menolak":"menunggu"));}
    /**
     * Posts the trimmed section title through mutate, which reloads the project on success.
     */
    void createSection(){LinearLayout b=dialogForm();EditText t=field("Contoh: Akomodasi",false);addField(b,"Nama bagian",t);showDialog("Tambah bagian",b,()->{try{mutate("projects/"+project.optLong("id")+"/sections","POST",new JSONObject().put("title",t.getText().toString().trim()));}catch(Exception e){host.error(e);}});}
    /**
     * Each spinner has a leading none entry, so selected() maps the position back to an array
     * index. nullable turns blank text into null, and org.json's put removes a key given null, so
     * empty optional fields are left out. ends_on is sent only when typed, exactly as entered.
     */
    void createGoal(){JSONArray sections=detail.optJSONArray("sections"),goals=detail.optJSONArray("goals");LinearLayout b=dialogForm();EditText title=field("Hasil yang ingin dicapai",false),desc=field("Penjelasan (opsional)",true),period=field("Periode, misalnya 2026",false),due=field("Batas akhir YYYY-MM-DD",false);Spinner s=spinner(options(sections,"Tanpa bagian","title")),prev=spinner(options(goals,"Tujuan baru","title"));addField(b,"Tujuan",title);addField(b,"Penjelasan",desc);addField(b,"Bagian",s);addField(b,"Lanjutkan dari tujuan sebelumnya",prev);addField(b,"Periode",period);addField(b,"Selesai pada (opsional)",due);showDialog("Tambah tujuan",b,()->{try{JSONObject body=new JSONObject().put("title",title.getText().toString().trim()).put("description",nullable(desc.getText().toString())).put("period_label",nullable(period.getText().toString()));JSONObject sec=selected(sections,s.getSelectedItemPosition());if(sec!=null)body.put("section_id",sec.optLong("id"));JSONObject pre=selected(goals,prev.getSelectedItemPosition());if(pre!=null)body.put("previous_goal_id",pre.optLong("id"));String d=due.getText().toString().trim();if(!d.isEmpty())body.put("ends_on",d);mutate("projects/"+project.optLong("id")+"/goals","POST",body);}catch(Exception e){host.error(e);}});}
    /**
     * Only members whose response is accepted become assignee checkboxes, each tagged with its
     * account id and read back through Number. A due value of the form "YYYY-MM-DD HH:MM" is sent
     * as "YYYY-MM-DDTHH:MM:00".
     */
    void createTask(){JSONArray goals=detail.optJSONArray("goals"),sections=detail.optJSONArray("sections"),members=detail.optJSONArray("members"),minutes=detail.optJSONArray("minutes");LinearLayout b=dialogForm();EditText title=field("Nama tugas",false),what=field("Apa yang perlu dilakukan?",true),how=field("Bagaimana / kriteria selesai",true),due=field("YYYY-MM-DD HH:MM (opsional)",false);Spinner goal=spinner(options(goals,"Tanpa tujuan","title")),section=spinner(options(sections,"Tanpa bagian","title")),meeting=spinner(options(minutes,"Tugas baru","title"));addField(b,"Nama tugas",title);addField(b,"Apa",what);addField(b,"Bagaimana",how);addField(b,"Tujuan",goal);addField(b,"Bagian",section);addField(b,"Terkait MoM",meeting);addField(b,"Tenggat",due);LinearLayout picBox=host.col();ArrayList<CheckBox>pics=new ArrayList<>();if(members!=null)for(int i=0;i<members.length();i++){JSONObject m=members.optJSONObject(i);if("accepted".equals(m.optString("response"))){CheckBox cb=new CheckBox(host);cb.setText(m.optString("display_name"));cb.setTag(m.optLong("account_id"));pics.add(cb);host.add(picBox,cb);}}addField(b,"PIC — bisa pilih beberapa orang",picBox);showDialog("Buat tugas",b,()->{try{JSONArray ids=new JSONArray();for(CheckBox cb:pics)if(cb.isChecked())ids.put(((Number)cb.getTag()).longValue());JSONObject body=new JSONObject().put("title",title.getText().toString().trim()).put("what",nullable(what.getText().toString())).put("how",nullable(how.getText().toString())).put("assignee_ids",ids);JSONObject g=selected(goals,goal.getSelectedItemPosition());if(g!=null)body.put("goal_id",g.optLong("id"));JSONObject sec=selected(sections,section.getSelectedItemPosition());if(sec!=null)body.put("section_id",sec.optLong("id"));JSONObject m=selected(minutes,meeting.getSelectedItemPosition());if(m!=null)body.put("source_minutes_id",m.optLong("id"));String d=due.getText().toString().trim();if(!d.isEmpty())body.put("due_at",d.replace(' ','T')+":00");mutate("projects/"+project.optLong("id")+"/tasks","POST",body);}catch(Exception e){host.error(e);}});}
    /**
     * Organization projects take candidates from that organization's members and personal ones
     * from contacts, with the array key matching the source. Existing members and the current
     * account are skipped. picks and names stay parallel, so tapped index w selects picks[w],
     * which is invited with role member.
     */
    void inviteMember(){long org=project.optLong("organization_id");String source=org>0?"organizations/"+org+"/members":"contacts";host.async(()->Api.call(host,source,"GET",null),r->{JSONArray list=r.optJSONArray(org>0?"members":"contacts");JSONArray existing=detail.optJSONArray("members");ArrayList<JSONObject> picks=new ArrayList<>();ArrayList<String>names=new ArrayList<>();if(list!=null)for(int i=0;i<list.length();i++){JSONObject a=list.optJSONObject(i);boolean already=false;if(existing!=null)for(int j=0;j<existing.length();j++)if(existing.optJSONObject(j).optLong("account_id")==a.optLong("id"))already=true;if(!already&&a.optLong("id")!=host.myId){picks.add(a);names.add(a.optString("display_name",a.optString("local_display_name","Anggota")));}}if(names.isEmpty()){host.toast("Tidak ada kontak yang dapat diundang");return;}new AlertDialog.Builder(host).setTitle("Undang anggota").setItems(names.toArray(new String[0]),(d,w)->{JSONObject a=picks.get(w);host.async(()->Api.call(host,"projects/"+project.optLong("id")+"/members","POST",new JSONObject().put("account_id",a.optLong("id")).put("role","member")),done->{host.toast("Undangan dikirim");loadProject(project.optLong("id"));});}).setNegativeButton("Batal",null).show();});}
    /**
     * The event id uses a numeric keyboard and is sent only when not blank; a parse failure goes
     * to host.error. A blank title is left out, notes are sent trimmed, and the toast shows the
     * returned minutes_id.
     */
    void saveMinutes(){LinearLayout b=dialogForm();EditText event=field("ID kegiatan (opsional)",false),title=field("Judul rapat",false),notes=field("Catatan dan keputusan",true);event.setInputType(InputType.TYPE_CLASS_NUMBER);addField(b,"Meeting ID",event);addField(b,"Judul",title);addField(b,"MoM",notes);showDialog("Catat hasil rapat",b,()->{try{JSONObject body=new JSONObject().put("title",nullable(title.getText().toString())).put("notes",notes.getText().toString().trim());if(!event.getText().toString().trim().isEmpty())body.put("event_id",Long.parseLong(event.getText().toString().trim()));host.async(()->Api.call(host,"projects/"+project.optLong("id")+"/minutes","POST",body),r->{openForm.dismiss();host.toast("MoM tersimpan sebagai #"+r.optLong("minutes_id"));loadProject(project.optLong("id"));});}catch(Exception e){host.error(e);}});}

    /**
     * Managers and members who accepted the project may write minutes.
     */
    boolean canWriteMinutes(){return manager()||"accepted".equals(myProjectResponse());}
    /**
     * Redraws only minutesContainer. For each sheet it prefers the "entries" list and falls back
     * to the sheet's own notes only when there are no entries. Tasks whose source_minutes_id
     * equals the sheet id are listed under it, each with a status button if taskCanUpdate allows.
     */
    void renderMinutes(){if(minutesContainer==null)return;minutesContainer.removeAllViews();JSONArray rows=detail==null?null:detail.optJSONArray("minutes");if(rows==null||rows.length()==0){host.add(minutesContainer,host.text("Belum ada MoM.",12,0xff71817b));return;}JSONArray tasks=detail.optJSONArray("tasks");for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row==null)continue;LinearLayout sheet=card();host.add(sheet,host.text("MoM #"+row.optLong("id")+" · "+row.optString("title","Catatan rapat")+(row.optLong("event_id")>0?" · Jadwal #"+row.optLong("event_id"):""),11,0xff258376));JSONArray entries=row.optJSONArray("entries");if(entries!=null&&entries.length()>0)for(int j=0;j<entries.length();j++){JSONObject e=entries.optJSONObject(j);if(e==null)continue;host.gap(sheet,6);host.add(sheet,host.text(e.optString("author_name","Anggota")+" · "+e.optString("created_at",""),10,0xff71817b));host.add(sheet,host.text(e.optString("notes",""),12,0xff4f625c));}else if(!row.optString("notes","").isEmpty()){host.gap(sheet,5);host.add(sheet,host.text(row.optString("notes"),12,0xff4f625c));}if(tasks!=null)for(int j=0;j<tasks.length();j++){JSONObject task=tasks.optJSONObject(j);if(task==null||task.optLong("source_minutes_id")!=row.optLong("id"))continue;host.gap(sheet,7);host.add(sheet,host.text("Dibahas: "+task.optString("title")+" · "+statusName(task.optString("status")),11,0xff387469));if(taskCanUpdate(task))host.add(sheet,host.button("Ubah status tugas",()->changeTaskStatus(task)));}if(canWriteMinutes())host.add(sheet,host.button("＋ Tambah catatan selama meeting",()->addMinuteEntry(row.optLong("id"))));host.add(minutesContainer,sheet);host.gap(minutesContainer,7);} }
    /**
     * Empty trimmed text shows a toast and keeps the form open; otherwise it posts the entry and
     * reloads the project.
     */
    void addMinuteEntry(long minuteId){LinearLayout b=dialogForm();EditText notes=field("Keputusan atau pembaruan tugas",true);addField(b,"Catatan MoM",notes);showDialog("Tambah catatan MoM",b,()->{String text=notes.getText().toString().trim();if(text.isEmpty()){host.toast("Catatan tidak boleh kosong");return;}try{host.async(()->Api.call(host,"projects/"+project.optLong("id")+"/minutes/"+minuteId+"/entries","POST",new JSONObject().put("notes",text)),r->{openForm.dismiss();host.toast("Catatan MoM ditambahkan");loadProject(project.optLong("id"));});}catch(Exception e){host.error(e);}});}

    /**
     * Cancels any pending refresh first, so at most one is queued; the first refresh runs after 15
     * s.
     */
    void startMinutePolling(){stopMinutePolling();minuteHandler.postDelayed(minuteRefresh,15000);}
    /**
     * refreshMeetingData returns without rescheduling when the tab is inactive or no project is
     * open, which ends the polling. A 401 failure is rethrown to host.async; any other failure
     * becomes a _retry marker, and the next try comes after 20 s. A response for a project that is
     * no longer open is ignored. Otherwise minutes and tasks are patched into detail only when
     * present and the minutes block is redrawn, while the task cards above keep their data until
     * the next full load. The next poll comes after 15 s.
     */
    void stopMinutePolling(){minuteHandler.removeCallbacks(minuteRefresh);}    void refreshMeetingData(){if(!active())return;JSONObject p=project;if(p==null)return;long id=p.optLong("id");host.async(()->{try{return Api.call(host,"projects/"+id+"/minutes","GET",null);}catch(Api.Failure f){if(f.status==401)throw f;return new JSONObject().put("_retry",true);}catch(Exception e){return new JSONObject().put("_retry",true);}},r->{JSONObject cur=project;if(cur==null||cur.optLong("id")!=id)return;if(r.optBoolean("_retry")){minuteHandler.postDelayed(minuteRefresh,20000);return;}try{if(r.has("minutes"))detail.put("minutes",r.optJSONArray("minutes"));if(r.has("tasks"))detail.put("tasks",r.optJSONArray("tasks"));renderMinutes();minuteHandler.postDelayed(minuteRefresh,15000);}catch(Exception e){host.error(e);}});}
    /**
     * PUTs the current account's response to the project invitation, then reloads the detail.
     */
    void projectResponse(String response){host.async(()->Api.call(host,"projects/"+project.optLong("id")+"/response","PUT",new JSONObject().put("response",response)),r->loadProject(project.optLong("id")));}
    /**
     * PUTs the current account's response to a task invitation, then reloads the project.
     */
    void taskResponse(long id,String response){host.async(()->Api.call(host,"projects/"+project.optLong("id")+"/tasks/"+id+"/response","PUT",new JSONObject().put("response",response)),r->loadProject(project.optLong("id")));}
    /**
     * PATCHes the task to done with progress 100 and reloads the project.
     */
    void updateTask(long id){host.async(()->Api.call(host,"projects/"+project.optLong("id")+"/tasks/"+id,"PATCH",new JSONObject().put("status","done").put("progress",100)),r->{host.toast("Tugas ditandai selesai; menunggu validasi hasil");loadProject(project.optLong("id"));});}
    /**
     * An empty or non-numeric score throws NumberFormatException, which is caught, shows the range
     * toast and keeps the dialog open. The decision sent is always approved.
     */
    void reviewTask(long id){LinearLayout b=dialogForm();EditText score=field("0 sampai 100",false),note=field("Catatan penilaian",true);score.setInputType(InputType.TYPE_CLASS_NUMBER);addField(b,"Skor",score);addField(b,"Catatan",note);showDialog("Validasi hasil",b,()->{try{int value=Integer.parseInt(score.getText().toString().trim());JSONObject body=new JSONObject().put("decision","approved").put("score",value).put("note",nullable(note.getText().toString()));host.async(()->Api.call(host,"projects/"+project.optLong("id")+"/tasks/"+id+"/review","POST",body),r->{openForm.dismiss();host.toast("Penilaian tersimpan");loadProject(project.optLong("id"));});}catch(Exception e){host.toast("Masukkan skor 0–100");}});}
    /**
     * Shared tail of the simple create dialogs: it sends the request, shows a toast and reloads
     * the project that is open when the response arrives.
     */
    void mutate(String path,String method,JSONObject body){host.async(()->Api.call(host,path,method,body),r->{openForm.dismiss();host.toast("Perubahan tersimpan");loadProject(project.optLong("id"));});}
    /**
     * Null or whitespace-only input becomes null, otherwise it is trimmed; " x " becomes "x".
     */
    String nullable(String s){s=s==null?"":s.trim();return s.isEmpty()?null:s;}
    /**
     * Entry 0 is the placeholder label and entry p is rows[p-1]'s key, the layout that selected()
     * relies on.
     */
    String[] options(JSONArray rows,String empty,String key){ArrayList<String>v=new ArrayList<>();v.add(empty);if(rows!=null)for(int i=0;i<rows.length();i++)v.add(rows.optJSONObject(i).optString(key));return v.toArray(new String[0]);}
    /**
     * Inverse of options: position 0 or a null array gives null, and position 2 gives rows[1].
     */
    JSONObject selected(JSONArray rows,int position){return rows==null||position<=0?null:rows.optJSONObject(position-1);}
}
