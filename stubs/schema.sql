-- Stand-in for the company's SQL Server (test/dev only): the server tables that the app's SQL
-- names, for an in-memory H2 database in MODE=MSSQLServer. Dates are kept as nvarchar text
-- like '2026-12-17'. No data rows except the id counter seed for sp_GetIDNRes.

create table regmakey (idtel nvarchar(100), mname nvarchar(100), kman int);

create table varcst (name nvarchar(50), valpar nvarchar(255));

create table rabfold (kod int, dt_ma nvarchar(30));

create table ordersagi (kod int, datadok nvarchar(20), num nvarchar(50), kodkl int, man int,
    dtexec nvarchar(20), pnds float, so float, skid float, dtcr nvarchar(30), prim nvarchar(100),
    kodopl int, kad int, coord_l float, coord_w float, sklad int, typd int, opl_dok bigint,
    flnodok nvarchar(1), flsert nvarchar(1), flAkc nvarchar(1), parKod int, dsum float);

create table ordersodi (kod int, kodtov int, co float, kol float, skid float);

create table opl_temp (kod int, datadok nvarchar(20), num nvarchar(50), kodkl int, kman int,
    so float, dtcr nvarchar(30), prim nvarchar(100), kad int, coord_l float, coord_w float,
    kodnakl bigint, typopl int);

create table grouptov (kod int, gname nvarchar(100), gname2 nvarchar(100));

create table tovar (kod int, tname nvarchar(200), fasov nvarchar(50), nds float,
    co1 float, co2 float, co3 float, co4 float, co5 float, co6 float,
    co7 float, co8 float, co9 float, co10 float, co11 float, co12 float,
    grouptovar int, id_scan nvarchar(50), ost float, zak float, fds nvarchar(1), flFocus nvarchar(1));

create table klient (kod int, kname nvarchar(200), okpo nvarchar(20), bank nvarchar(200),
    mfo nvarchar(20), scet nvarchar(50), telefon nvarchar(50), adres nvarchar(200),
    svid nvarchar(50), reg nvarchar(50), dolg float, gtn int, flgoc nvarchar(1), flfgc nvarchar(1),
    dd1 nvarchar(20), dd2 nvarchar(20), dd3 nvarchar(20), dd4 nvarchar(20), dd5 nvarchar(20),
    dd6 nvarchar(20), dd7 nvarchar(20), ddog2 nvarchar(20), lizdata2 nvarchar(20),
    coord_l float, coord_w float, kat int);

create table klt_adres (kod int, klkod int, ttadres nvarchar(200), coord_l float, coord_w float);

create table kldolg (kod int, datadok nvarchar(20), mname nvarchar(100), num nvarchar(50),
    typd int, fp nvarchar(10), so float, sn float, dpr int, koddok bigint, dtta nvarchar(30),
    sparopl float, adres nvarchar(200), kad int, sopl float, svosv float);

create table lgco (kodgn int, kodtg int, nc int);

-- Up to 1 MB per picture; over 8000 bytes of declared size, so it reaches the driver as an image column.
create table tovfoto (kod int, foto varbinary(1000000));

create table mastat (kk int, kad int, kt int, kolz float, prv float);

create table spropl (kod int, name nvarchar(100));

-- Id counter for sp_GetIDNRes: nextkod is the next free id of the table.
create table idnres (tablename nvarchar(50) primary key, nextkod int not null);
insert into idnres (tablename, nextkod) values ('RABFOLD', 1);
