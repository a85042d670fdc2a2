/*
 * Turns a marked-up report text into a card of Android views, or declines it. The parse method
 * takes text of 80 to 30000 characters whose first line is a bold title matching a finance pattern
 * or a sales pattern. It sorts every later non-blank line into a Section, and a run of
 * pipe-delimited lines becomes one table whose first non-alignment row is the header. The render
 * method returns false when parse gives null; otherwise it adds a title, finance highlights taken
 * from Report.amounts, and then each section in order. All views are built through MainActivity
 * helpers.
 */
package com.velrinia.android;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

final class MarketingReportCard {
    /**
     * The kind field is one of "table", "section", "bullet", "source", "note", "meta" or "plain",
     * as assigned by parse.
     */
    static class Section {
        final String kind;
        final String text;
        /**
         * Set only for table sections; table() draws nothing when this is null.
         */
        String[] columns;
        /**
         * Each row holds 2 to 5 stripped cells, as cells() enforces.
         */
        final ArrayList<String[]> rows = new ArrayList<>();
        Section(String kind, String text) { this.kind = kind; this.text = text; }
    }
    static class Report {
        /**
         * The finance flag is true when the title line matches the Marketing pattern rather than a
         * sales pattern.
         */
        String title = ""; boolean finance; final ArrayList<Section> sections = new ArrayList<>();
        /**
         * Maps the first cell to the second for each two-cell table body row in a finance report.
         * A repeated label keeps the later value at its first position. render looks up exact,
         * case-sensitive keys here.
         */
        final LinkedHashMap<String,String> amounts = new LinkedHashMap<>();
    }
    private MarketingReportCard() {}
    /**
     * Trims, removes leading and trailing runs of asterisks, then trims again, so "** Total **"
     * becomes "Total"; null gives "".
     */
    static String strip(String s){return s==null?"":s.trim().replaceAll("^\\*+|\\*+$","").trim();}
    /**
     * Returns null unless the line starts and ends with '|' and splits into 2 to 5 cells. The -1
     * limit keeps empty cells, so "| HPP | 1.000 |" gives ["HPP","1.000"], while "|a|" is treated
     * as non-table text.
     */
    static String[] cells(String line){if(line==null||!line.startsWith("|")||!line.endsWith("|"))return null; String[] p=line.substring(1,line.length()-1).split("\\|",-1); if(p.length<2||p.length>5)return null; for(int i=0;i<p.length;i++)p[i]=strip(p[i]); return p;}
    /**
     * True when every cell is dashes with optional colons, like ":---:"; parse skips such rows, so
     * they are neither header nor data.
     */
    static boolean alignment(String[] p){for(String c:p) if(!c.matches(":?-{2,}:?")) return false; return true;}
    // Table rows directly following a header row belong to the same table; any other line ends it.
    static Report parse(String raw){ if(raw==null||raw.length()<80||raw.length()>30000)return null; String[] l=raw.replace("\r","").trim().split("\n",-1); if(l.length==0)return null; String first=l[0].trim(); boolean fin=first.matches("(?i)^\\*\\*Marketing (Garut|Bandung)\\*\\*$"); boolean sales=first.matches("(?i)^\\*\\*(Laporan (Kumulatif|Harian) Seluruh Batch[^*]*|Penjualan (Semua|Gudang)[^*]*)\\*\\*$"); if(!fin&&!sales)return null; Report r=new Report(); r.title=strip(first); r.finance=fin; Section current=null; for(int i=1;i<l.length;i++){String line=l[i].trim(); if(line.isEmpty())continue; String[] c=cells(line); if(c!=null){if(alignment(c))continue; if(current==null){current=new Section("table",""); current.columns=c; r.sections.add(current);} else{current.rows.add(c); if(fin&&c.length==2) r.amounts.put(c[0],c[1]);} continue;} current=null; if(line.equals("---")) continue; String kind=line.startsWith("**")&&line.endsWith("**")?"section":line.startsWith("- ")?"bullet":line.startsWith("Penggunaan token ")?"source":line.startsWith("Catatan:")||line.startsWith("* ")?"note":(line.startsWith("Batch:")||line.startsWith("Total ")?"meta":"plain"); r.sections.add(new Section(kind,strip(line)));} return r.sections.isEmpty()?null:r;}

    /**
     * Applies the size again in sp, switches to the bold font only when asked, and drops font
     * padding for tighter rows.
     */
    static TextView txt(MainActivity a,String s,int sp,int color,boolean bold){TextView t=a.text(s,sp,color); t.setTextSize(sp); if(bold)t.setTypeface(a.getResources().getFont(R.font.nunito_bold)); t.setIncludeFontPadding(false); return t;}
    static void add(MainActivity a,LinearLayout p,View v){a.add(p,v);}

    /**
     * Draws a label/value row. Type 2 uses weights 1.28 to 1, and any other type uses 2 to 0.65,
     * matching table()'s header weights for two-column and wider tables. Strong rows get emphasis
     * colours; other rows alternate background by index parity.
     */
    static void detailLine(MainActivity a,LinearLayout p,String left,String right,boolean strong,int index,int type){LinearLayout row=a.row(); row.setGravity(Gravity.TOP); row.setPadding(a.dp(7),a.dp(5),a.dp(7),a.dp(5)); row.setBackground(a.bg(strong?0xffe6f2e8:index%2==0?0xfff5faf7:0xffffffff,4)); float lw=type==2?1.28f:2f, vw=type==2?1f:.65f; TextView l=txt(a,left,11,strong?0xff14705c:0xff48675b,strong); l.setTextIsSelectable(true); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,lw); lp.rightMargin=a.dp(5); row.addView(l,lp); TextView v=txt(a,right,11,strong?0xff126f61:0xff254b42,strong); v.setGravity(Gravity.TOP|Gravity.END); v.setTextIsSelectable(true); row.addView(v,new LinearLayout.LayoutParams(0,-2,vw)); add(a,p,row);}
    /**
     * A row is strong when its first cell contains "total" or "pendapatan sebelum iklan" in any
     * case. Two-cell rows go to detailLine with type 2 even under a wider header. Wider rows are
     * cut to the header's column count and always use 2 to 0.65 weights.
     */
    static void table(MainActivity a,LinearLayout parent,Section s){if(s.columns==null)return; int n=s.columns.length; LinearLayout box=a.col(); box.setPadding(a.dp(1),a.dp(1),a.dp(1),a.dp(1)); box.setBackground(a.bg(0xffdce9e2,8)); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,-2); bp.topMargin=a.dp(5); bp.bottomMargin=a.dp(8); parent.addView(box,bp); LinearLayout head=a.row(); head.setPadding(a.dp(7),a.dp(6),a.dp(7),a.dp(6)); head.setGravity(Gravity.TOP); head.setBackground(a.bg(0xffe4f3e9,7)); for(int i=0;i<n;i++){TextView h=txt(a,s.columns[i],11,0xff246759,true); if(i>0)h.setGravity(Gravity.TOP|Gravity.END); float w=i==0?(n==2?1.28f:2f):(n==2?1f:.65f); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,w); if(i<n-1)lp.rightMargin=a.dp(5); head.addView(h,lp);} add(a,box,head); for(int r=0;r<s.rows.size();r++){String[] c=s.rows.get(r); if(c.length<2)continue; boolean strong=c[0].toLowerCase(Locale.ROOT).contains("total")||c[0].toLowerCase(Locale.ROOT).contains("pendapatan sebelum iklan"); if(c.length==2){detailLine(a,box,c[0],c[1],strong,r,2);continue;} LinearLayout row=a.row(); row.setGravity(Gravity.TOP); row.setPadding(a.dp(7),a.dp(5),a.dp(7),a.dp(5)); row.setBackground(a.bg(strong?0xffe6f2e8:r%2==0?0xfff5faf7:0xffffffff,4)); for(int i=0;i<Math.min(n,c.length);i++){TextView t=txt(a,c[i],11,strong?0xff126f61:0xff3f6659,strong); t.setTextIsSelectable(true); if(i>0)t.setGravity(Gravity.TOP|Gravity.END); float w=i==0?2f:.65f; LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,w); if(i<n-1)lp.rightMargin=a.dp(5); row.addView(t,lp);} add(a,box,row);} }

    /**
     * When a colon sits at index 1 through 74, the text becomes a label/value line; for example,
     * "- Batch: 3" gives "Batch" and "3". Index 0 always gives the even-row background.
     */
    static void bullet(MainActivity a,LinearLayout p,String raw){String s=raw.startsWith("- ")?raw.substring(2):raw; int colon=s.indexOf(':'); if(colon>0&&colon<75)detailLine(a,p,s.substring(0,colon).trim(),strip(s.substring(colon+1)),false,0,2); else {TextView b=txt(a,s,11,0xff41675b,false); b.setPadding(a.dp(3),a.dp(3),a.dp(3),a.dp(3)); add(a,p,b);} }

    /**
     * The card is added to m before it is filled. The headline box appears only if the net amount
     * is non-empty. The Escrow/HPP row appears when at least one of those two is present. The
     * default case covers note and source, shown smaller and muted, meta, shown bold, and plain.
     */
    static boolean render(MainActivity a,LinearLayout m,String raw){Report r=parse(raw); if(r==null)return false; LinearLayout card=a.col(); card.setPadding(a.dp(2),a.dp(3),a.dp(2),a.dp(2)); add(a,m,card); TextView title=txt(a,"\u25a6  "+r.title,13,0xff147363,true); title.setPadding(a.dp(2),a.dp(4),a.dp(2),a.dp(10)); add(a,card,title); if(r.finance){String net=r.amounts.getOrDefault("EST Pendapatan Sebelum Iklan",""); if(!net.isEmpty()){LinearLayout hero=a.col(); hero.setPadding(a.dp(10),a.dp(8),a.dp(9),a.dp(8)); hero.setBackground(a.bg(0xffe6f3eb,10)); TextView k=txt(a,"EST PENDAPATAN SEBELUM IKLAN",10,0xff558073,false); TextView v=txt(a,net,17,0xff0f7563,true); v.setTextIsSelectable(true); add(a,hero,k); add(a,hero,v); add(a,card,hero);} String esc=r.amounts.getOrDefault("EST Escrow",""), hpp=r.amounts.getOrDefault("HPP",""); if(!esc.isEmpty()||!hpp.isEmpty()){LinearLayout metrics=a.row(); metrics.setPadding(0,a.dp(7),0,a.dp(4)); if(!esc.isEmpty())metric(a,metrics,"EST Escrow",esc); if(!hpp.isEmpty())metric(a,metrics,"HPP",hpp); add(a,card,metrics);}} for(Section s:r.sections){switch(s.kind){case "section":{TextView t=txt(a,s.text,12,0xff197365,true); t.setPadding(a.dp(7),a.dp(9),a.dp(5),a.dp(6)); t.setBackground(a.bg(0xffeaf5ef,6)); add(a,card,t); break;} case "table":table(a,card,s);break; case "bullet":bullet(a,card,s.text);break; default:{boolean note=s.kind.equals("note")||s.kind.equals("source"),meta=s.kind.equals("meta"); TextView t=txt(a,s.text,note?10:11,note?0xff7c9287:meta?0xff326f60:0xff466a5d,meta); t.setPadding(a.dp(2),a.dp(3),a.dp(2),a.dp(4)); t.setTextIsSelectable(true); add(a,card,t);}}} return true;}
    /**
     * Each tile has weight 1, so one or two tiles share the row width equally.
     */
    static void metric(MainActivity a,LinearLayout p,String label,String value){LinearLayout c=a.col(); c.setPadding(a.dp(8),a.dp(6),a.dp(8),a.dp(6)); c.setBackground(a.bg(0xfff1f7f3,8)); TextView l=txt(a,label,10,0xff708c7d,false); TextView v=txt(a,value,12,0xff285a4c,true); v.setTextIsSelectable(true); add(a,c,l); add(a,c,v); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.rightMargin=a.dp(4); p.addView(c,lp);} }
