/*
 * Builds and maintains a local SQLite schema of fifteen tables, including tovar, klient,
 * klt_adres, kldolg, ordersag, ordersod, tovfoto and the varcst name/value table. On a new file
 * the framework calls onCreate, which creates every table at once. On a file with a lower stored
 * version it calls onUpgrade, which replays each later schema step in ascending order. The nested
 * sysDbKvint helpers then read and write varcst and an order-number counter through the shared
 * MainActivity.db handle, so that handle must be open before any of them is called.
 */
package com.albedex.kvintma_ir;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The helper opens the file named in the constructor and compares the file's stored version with
 * the version argument to decide whether onCreate, onUpgrade or neither runs before the first
 * handle is returned.
 */
class DBMagent extends SQLiteOpenHelper {

    /**
     * Schema version. The last upgrade step is "oldVersion < 19", so raising this needs a new step
     * in onUpgrade and the same columns in onCreate.
     */
    final static int  revDB = 19;
    /**
     * The version given here reaches onUpgrade as newVersion, but onUpgrade ignores it and decides
     * every step from oldVersion alone.
     */
    public DBMagent(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh file never goes through onUpgrade, so each table created here must match the
        // final form that the upgrade steps leave behind. gname and gname2 are declared not null,
        // so an insert into grouptov that omits either of them fails.
        db.execSQL("create table grouptov " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "gname text not null, " +
                "gname2 text not null )");
        // tovar holds twelve real columns, co1 to co12, side by side. Its kod is the key that
        // FotoActivity uses to find a product's name and its tovfoto photo.
        db.execSQL("create table tovar " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "tname text, " +
                "fasov text, " +
                "nds real, " +
                "co1 real, " +
                "co2 real, " +
                "co3 real, " +
                "co4 real, " +
                "co5 real,  " +
                "co6 real, " +
                "co7 real, " +
                "co8 real, " +
                "co9 real, " +
                "co10 real, " +
                "co11 real, " +
                "co12 real," +
                "grouptovar integer, " +
                "id_scan text, " +
                "ost real, " +
                "zak real, " +
                "fds text, " +
                "flFocus text)");
        // lizdata2 has no declared type, so SQLite gives it no type affinity and keeps each value
        // in the storage class it was written with. KartKltActivity reads lizdata2 and ddog2 as
        // year-first date text.
        db.execSQL("create table klient " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "kname text, " +
                "okpo text, " +
                "bank text, " +
                "mfo text, " +
                "scet text, " +
                "telefon text, " +
                "adres text, " +
                "svid text, " +
                "reg text, " +
                "dolg real, " +
                "gtn integer, " +
                "flgoc text, " +
                "flfgc text, " +
                "dd1 text, " +
                "dd2 text, " +
                "dd3 text, " +
                "dd4 text, " +
                "dd5 text, " +
                "dd6 text, " +
                "dd7 text, " +
                "ddog2 text, " +
                "lizdata2, " +
                "coord_x real, " +
                "coord_y real, " +
                "kat integer )");
        // Each klt_adres row links to a client through klkod, which KartKltActivity matches
        // against the selected client's kod to list that client's addresses.
        db.execSQL("create table klt_adres " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "klkod integer, " +
                "ttadres text, " +
                "coord_x real, " +
                "coord_y real)");
        db.execSQL("create table kldolg " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "datadok text, " +
                "mname text, " +
                "num text, " +
                "typd integer, " +
                "fp text, " +
                "so real, " +
                "sn real, " +
                "dpr integer, " +
                "koddok integer, " +
                "dtta text, " +
                "sparopl real, " +
                "adres text, " +
                "kad integer, " +
                "sopl real, " +
                "svosv real )");
        // Nothing here makes name unique, so duplicate names can exist; the sysDbKvint readers
        // then use only the first matching row.
        db.execSQL("create table varcst " +
                "(_id integer primary key autoincrement, " +
                "name text, " +
                "valpar text)");
        db.execSQL("create table lgco " +
                "(_id integer primary key autoincrement, " +
                "kodgn integer, " +
                "kodtg integer, " +
                "nc integer)");
        db.execSQL("create table ordersag " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "datadok text, " +
                "num text, " +
                "kodkl integer," +
                "numcena integer, " +
                "dtexec text, " +
                "pnds real, " +
                "so real, " +
                "skid real, " +
                "dtcr text, " +
                "kad integer, " +
                "prim text, " +
                "kodopl integer," +
                "coord_x real, " +
                "coord_y real, " +
                "prov integer, " +
                "typd integer, " +
                "opl_dok integer, " +
                "flnodok text, " +
                "flsert text, " +
                "flAcz text, " +
                "parKod integer, " +
                "outKod integer, " +
                "dsum real)");
        db.execSQL("create table ordersod " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "kodtov integer," +
                "co real, " +
                "kol real, " +
                "skid real)");
        db.execSQL("create table lst_ta " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "dt text)");
        db.execSQL("create table coord_clt " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "kad integer," +
                "coord_x real, " +
                "coord_y real)");
        // tovfoto keeps image bytes as a blob keyed by kod, and FotoActivity decodes the first
        // matching row into a bitmap.
        db.execSQL("create table tovfoto " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "foto blob )");
        db.execSQL("create table mastat " +
                "(_id integer primary key autoincrement, " +
                "kk integer, " +
                "kad integer, " +
                "kt int, " +
                "kolz real, " +
                "prv real )");
        db.execSQL("create table spropl " +
                "(_id integer primary key autoincrement, " +
                "kod integer, " +
                "name text)");
        // tov_kl is also created at the end of every onUpgrade run, so upgraded files end up with
        // this table as well.
        db.execSQL("create table tov_kl " +
                "(_id integer primary key autoincrement, " +
                "kt integer, " +
                "kk integer )");
    }

    /**
     * Each step is an independent if on oldVersion, so a file runs every step above its own
     * version, in ascending order. For example, a version-10 file runs the <11, <12, <15, <18 and
     * <19 steps, then the tov_kl block. Versions 6, 8, 13, 14, 16 and 17 add no step. A table
     * rebuilt by drop and create loses all of its rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 file has klient rebuilt here and again in the <5 and <15 steps. Only the
        // last rebuild, which adds coord_x, coord_y and kat, yields the column list that onCreate
        // uses.
        if(oldVersion < 2) {
            db.execSQL("drop table klient");
            db.execSQL("create table klient " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "kname text, " +
                    "okpo text, " +
                    "bank text, " +
                    "mfo text, " +
                    "scet text, " +
                    "telefon text, " +
                    "adres text, " +
                    "svid text, " +
                    "reg text, " +
                    "dolg real, " +
                    "gtn integer, " +
                    "flgoc text, " +
                    "flfgc text, " +
                    "dd1 text, " +
                    "dd2 text, " +
                    "dd3 text, " +
                    "dd4 text, " +
                    "dd5 text, " +
                    "dd6 text, " +
                    "dd7 text, " +
                    "ddog2 text, " +
                    "lizdata2)");
        }
        if(oldVersion < 3) {
            // kldolg is rebuilt in the <3, <4, <9 and <18 steps, each adding columns. A version-2
            // file passes through all four rebuilds and ends with the sopl and svosv columns.
            db.execSQL("drop table kldolg");
            db.execSQL("create table kldolg " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "datadok text, " +
                    "mname text," +
                    "num text, " +
                    "typd integer, " +
                    "fp text, " +
                    "so real, " +
                    "sn real, " +
                    "dpr integer, " +
                    "koddok integer, " +
                    "dtta text)");
            // lst_ta is created only in this step, so files at version 3 or later skip it.
            db.execSQL("create table lst_ta "+
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "dt text)");
        }

        if(oldVersion < 4) {
            db.execSQL("drop table kldolg");
            db.execSQL("create table kldolg " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "datadok text, " +
                    "mname text," +
                    "num text, " +
                    "typd integer, " +
                    "fp text, " +
                    "so real, " +
                    "sn real, " +
                    "dpr integer, " +
                    "koddok integer, " +
                    "dtta text, " +
                    "sparopl real)");
        }
        // coord_clt is created new here. klt_adres gains coord_x and coord_y by being dropped and
        // rebuilt, which discards its existing address rows.
        if(oldVersion < 5) {
            db.execSQL("create table coord_clt " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "kad integer," +
                    "coord_x real, " +
                    "coord_y real)");
            db.execSQL("drop table klt_adres");
            db.execSQL("create table klt_adres " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "klkod integer, " +
                    "ttadres text, " +
                    "coord_x real, " +
                    "coord_y real)");
            db.execSQL("drop table klient");
            db.execSQL("create table klient " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "kname text, " +
                    "okpo text, " +
                    "bank text, " +
                    "mfo text, " +
                    "scet text, " +
                    "telefon text, " +
                    "adres text, " +
                    "svid text, " +
                    "reg text, " +
                    "dolg real, " +
                    "gtn integer, " +
                    "flgoc text, " +
                    "flfgc text, " +
                    "dd1 text, " +
                    "dd2 text, " +
                    "dd3 text, " +
                    "dd4 text, " +
                    "dd5 text, " +
                    "dd6 text, " +
                    "dd7 text, " +
                    "ddog2 text, " +
                    "lizdata2, " +
                    "coord_x real, " +
                    "coord_y real)");
        }

        // ordersag is rebuilt here and again in the <9 step, which adds dsum, so a file below
        // version 7 runs both rebuilds.
        if(oldVersion < 7) {
            db.execSQL("drop table ordersag");
            db.execSQL("create table ordersag " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "datadok text, " +
                    "num text, " +
                    "kodkl integer," +
                    "numcena integer, " +
                    "dtexec text, " +
                    "pnds real, " +
                    "so real, " +
                    "skid real, " +
                    "dtcr text, " +
                    "kad integer, " +
                    "prim text, " +
                    "kodopl integer," +
                    "coord_x real, " +
                    "coord_y real, " +
                    "prov integer, " +
                    "typd integer, " +
                    "opl_dok integer, " +
                    "flnodok text, " +
                    "flsert text, " +
                    "flAcz text, " +
                    "parKod integer, " +
                    "outKod integer)");
            // The line table is emptied right after its header table is rebuilt, so no ordersod
            // rows remain from before the drop.
            db.execSQL("delete from  ordersod");
        }

        if(oldVersion < 9) {
            db.execSQL("drop table kldolg");
            db.execSQL("create table kldolg " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "datadok text, " +
                    "mname text," +
                    "num text, " +
                    "typd integer, " +
                    "fp text, " +
                    "so real, " +
                    "sn real, " +
                    "dpr integer, " +
                    "koddok integer, " +
                    "dtta text, " +
                    "sparopl real, " +
                    "adres text, " +
                    "kad integer )");
            db.execSQL("drop table ordersag");
            db.execSQL("create table ordersag " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "datadok text, " +
                    "num text, " +
                    "kodkl integer," +
                    "numcena integer, " +
                    "dtexec text, " +
                    "pnds real, " +
                    "so real, " +
                    "skid real, " +
                    "dtcr text, " +
                    "kad integer, " +
                    "prim text, " +
                    "kodopl integer," +
                    "coord_x real, " +
                    "coord_y real, " +
                    "prov integer, " +
                    "typd integer, " +
                    "opl_dok integer, " +
                    "flnodok text, " +
                    "flsert text, " +
                    "flAcz text, " +
                    "parKod integer, " +
                    "outKod integer, " +
                    "dsum real) ");
            db.execSQL("delete from  ordersod");
        }

        // tovfoto starts empty for files below version 10.
        if(oldVersion < 10) {
            db.execSQL("create table tovfoto " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "foto blob )");
        }

        // mastat is first created here without kad, and the <12 step below then drops it and
        // recreates it with kad. A version-11 file runs only that second step, and its drop finds
        // the table created earlier.
        if(oldVersion < 11) {
            db.execSQL("create table mastat " +
                    "(_id integer primary key autoincrement, " +
                    "kk integer, " +
                    "kt int, " +
                    "kolz real, " +
                    "prv real )");
        }

        if(oldVersion < 12) {
            db.execSQL("drop table mastat");
            db.execSQL("create table mastat " +
                    "(_id integer primary key autoincrement, " +
                    "kk integer, " +
                    "kad integer, " +
                    "kt int, " +
                    "kolz real, " +
                    "prv real )");
        }

        // Files below version 15 lose every tovar and klient row here; both tables are rebuilt to
        // the exact column lists that onCreate uses.
        if(oldVersion < 15) {
            db.execSQL("drop table tovar");
            db.execSQL("create table tovar " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "tname text, " +
                    "fasov text, " +
                    "nds real, " +
                    "co1 real, " +
                    "co2 real, " +
                    "co3 real, " +
                    "co4 real, " +
                    "co5 real,  " +
                    "co6 real, " +
                    "co7 real, " +
                    "co8 real, " +
                    "co9 real, " +
                    "co10 real, " +
                    "co11 real, " +
                    "co12 real," +
                    "grouptovar integer, " +
                    "id_scan text, " +
                    "ost real, " +
                    "zak real, " +
                    "fds text, " +
                    "flFocus text )");

            db.execSQL("drop table klient");
            db.execSQL("create table klient " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "kname text, " +
                    "okpo text, " +
                    "bank text, " +
                    "mfo text, " +
                    "scet text, " +
                    "telefon text, " +
                    "adres text, " +
                    "svid text, " +
                    "reg text, " +
                    "dolg real, " +
                    "gtn integer, " +
                    "flgoc text, " +
                    "flfgc text, " +
                    "dd1 text, " +
                    "dd2 text, " +
                    "dd3 text, " +
                    "dd4 text, " +
                    "dd5 text, " +
                    "dd6 text, " +
                    "dd7 text, " +
                    "ddog2 text, " +
                    "lizdata2, " +
                    "coord_x real, " +
                    "coord_y real, " +
                    "kat integer )");
        }

        // This is the final kldolg layout, which adds sopl and svosv to the layout from the <9
        // step.
        if(oldVersion < 18) {
            db.execSQL("drop table kldolg");
            db.execSQL("create table kldolg " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "datadok text, " +
                    "mname text, " +
                    "num text, " +
                    "typd integer, " +
                    "fp text, " +
                    "so real, " +
                    "sn real, " +
                    "dpr integer, " +
                    "koddok integer, " +
                    "dtta text, " +
                    "sparopl real, " +
                    "adres text, " +
                    "kad integer, " +
                    "sopl real, " +
                    "svosv real )");
        }

        if(oldVersion < 19) {
            db.execSQL("create table spropl " +
                    "(_id integer primary key autoincrement, " +
                    "kod integer, " +
                    "name text)");
        }

        // the table may already exist
        try {
            // This create sits outside every version check, so it runs on each upgrade. When
            // tov_kl already exists, SQLite raises an exception that the empty catch discards, and
            // any other failure of this statement is discarded the same way.
            db.execSQL("create table tov_kl " +
                    "(_id integer primary key autoincrement, " +
                    "kt integer, " +
                    "kk integer )");
        } catch (Exception e) {
        }
    }

    /**
     * These static helpers work on the varcst table and the curnumzak counter through
     * MainActivity.db. Each one catches every exception and falls back to a default instead of
     * reporting the error.
     */
    static class sysDbKvint {
        /**
         * Returns valpar from the first row whose name equals nSys. When no row matches or the
         * query throws, it returns an empty string. For example, a stored pair ("a", "x") gives
         * "x" for nSys "a".
         */
        public static String getSysIniStr(String nSys) {
            String result="";
            try {
                Cursor cSini = MainActivity.db.rawQuery("select valpar from varcst where name = ?", new String[]{nSys});
                if (cSini.getCount()>0) {
                    int colIndex = cSini.getColumnIndexOrThrow("valpar");
                    cSini.moveToFirst();
                    result = cSini.getString(colIndex);
                }
                cSini.close();
            } catch (Exception e) {
                // ignore
            }
            return result;
        }
        /**
         * Reads the same valpar through getInt, so SQLite converts the stored text to an integer.
         * It returns 0 when no row matches or the query throws, and callers cannot tell that case
         * from a stored 0.
         */
        public static int getSysIniInt(String nSys) {
            int result=0;
            try {
                Cursor cSini = MainActivity.db.rawQuery("select valpar from varcst where name = ?", new String[]{nSys});
                if (cSini.getCount()>0) {
                    cSini.moveToFirst();
                    result = cSini.getInt(cSini.getColumnIndexOrThrow("valpar"));
                }
                cSini.close();
            } catch (Exception e) {
                // ignore
            }
            return result;
        }
        /**
         * Updates valpar when a row named key exists and otherwise inserts a new row. If several
         * rows share the name, the update changes every one of them. Both values are bound as
         * parameters.
         */
        public static void writeSysIniStr(String key, String value){
            try {
                Cursor cds = MainActivity.db.rawQuery("select valpar from varcst where name = ?", new String[]{key});
                if (cds.getCount() > 0) {
                    MainActivity.db.execSQL("update varcst set valpar = ? where name = ?", new Object[]{value, key});
                } else {
                    MainActivity.db.execSQL("insert into varcst (name, valpar) values(?,?)", new Object[]{key, value});
                }
                cds.close();
            } catch (Exception e) {
                //IGNORE
            }
        }
        /**
         * Hands out sequential numbers from the curnumzak entry by returning the stored value and
         * writing back that value plus one. On a file without the entry, the first call seeds '1',
         * returns 1 and leaves 2; a stored 5 returns 5 and leaves 6.
         */
        public static int getRegNum(){
            int result=0;
            try {
                String csql="select valpar from varcst where name = 'curnumzak'";
                Cursor cRNum=MainActivity.db.rawQuery(csql,null);
                // The cursor is closed and the query rerun after the seed insert because the first
                // cursor was taken before the row existed.
                if(cRNum.getCount()<1) {
                    MainActivity.db.execSQL("insert into varcst(name, valpar) values ('curnumzak', '1')");
                    cRNum.close();
                    cRNum=MainActivity.db.rawQuery("select valpar from varcst where name = 'curnumzak'",null);
                }

                if(cRNum.moveToFirst()){
                    result=cRNum.getInt(cRNum.getColumnIndexOrThrow("valpar"));
                    // The incremented number is written as a literal into valpar, whose text
                    // affinity stores it as text such as '6'.
                    MainActivity.db.execSQL("update varcst set valpar = "+Integer.toString(result+1)+" where name = 'curnumzak'");
                }
                cRNum.close();
            } catch (Exception e) {
            }
            // Returns 0 when any step above throws.
            return result;
        }
    }

}
