-- Stand-in for the shop's SQL Server tables: the tables and columns that the app's SQL names.
-- No company row: t_comp.f_pad, the purchase flag, stays unset unless a test sets it.
create table t_comp (
    f_comp varchar(10) primary key, f_name varchar(40), f_pad boolean
);
create table t_number (
    f_peno bigint
);
create table t_cust (
    f_peno varchar(12) primary key, f_cust varchar(12), f_card varchar(20), f_name varchar(20),
    f_sex varchar(1), f_birt varchar(8), f_tel varchar(17), f_mobi varchar(17), f_email varchar(50),
    f_zip varchar(6), f_address varchar(60), f_area varchar(10)
);
create table t_area (
    f_code varchar(10), f_name varchar(20)
);
create table t_mifare (
    f_peno varchar(12), f_class varchar(10), f_fbpoint int
);
create table t_cross (
    f_peno varchar(12), f_recsqno varchar(20), f_kind varchar(1)
);
create table t_sell (
    f_recsqno varchar(20), f_rec varchar(20), f_date varchar(8), f_date02 varchar(8), f_kind varchar(1),
    f_comp varchar(10), f_code01 varchar(10), f_code02 varchar(10), f_mark01 int, f_amon int,
    f_amon03 int, f_amon04 int
);
create table t_sell02 (
    f_recsqno varchar(20), f_secno varchar(4), f_btype int, f_stock varchar(1), f_scode varchar(20),
    f_prod varchar(60), f_diff varchar(1), f_sph varchar(10), f_cyl varchar(10), f_ax varchar(10),
    f_add varchar(10), f_sale02 int
);
create table t_sell03 (
    f_recsqno varchar(20), f_secno varchar(4), f_recsqno02 varchar(20), f_secno02 varchar(4)
);
create table t_osell (
    f_recsqno varchar(20), f_rec varchar(20), f_date varchar(8), f_comp varchar(10),
    f_code01 varchar(10), f_code02 varchar(10), f_code03 varchar(10), f_amon int
);
create table t_osell02 (
    f_recsqno varchar(20), f_secno varchar(4), f_stock varchar(1), f_scode varchar(20),
    f_maco varchar(20), f_bran varchar(20), f_prod varchar(60), f_diff varchar(1), f_sph varchar(10),
    f_cyl varchar(10), f_ax varchar(10), f_add varchar(10), f_pric int, f_sale int, f_memo varchar(60)
);
create table t_bar (
    f_scode varchar(20), f_maco varchar(20), f_bran varchar(20), f_pric int, f_memo varchar(60)
);
create table t_sales (
    f_code varchar(10), f_name varchar(20)
);
create table t_take (
    f_recsqno varchar(20), f_date varchar(8), f_kind varchar(1), f_code01 varchar(10),
    f_code02 varchar(10), f_amon01 int, f_amon02 int
);
create table t_cust02 (
    f_recsqno varchar(20), f_date varchar(8), f_memo01 varchar(60), f_memo02 varchar(60),
    f_memo06 varchar(10), f_bfaddl varchar(10), f_bfaddr varchar(10), f_bfaxl varchar(10),
    f_bfaxr varchar(10), f_bfcyll varchar(10), f_bfcylr varchar(10), f_bfhigh varchar(10),
    f_bfhighl varchar(10), f_bfhighr varchar(10), f_bfleeeye varchar(10), f_bfpd varchar(10),
    f_bfpdl varchar(10), f_bfpdr varchar(10), f_bfprismbasel varchar(10), f_bfprismbaser varchar(10),
    f_bfprisml varchar(10), f_bfprismr varchar(10), f_bfsphl varchar(10), f_bfsphr varchar(10),
    f_bfva varchar(10), f_bfval varchar(10), f_bfvar varchar(10), f_bmaddl varchar(10),
    f_bmaddr varchar(10), f_bmaxl varchar(10), f_bmaxr varchar(10), f_bmcyll varchar(10),
    f_bmcylr varchar(10), f_bmhigh varchar(10), f_bmhighl varchar(10), f_bmhighr varchar(10),
    f_bmleeeye varchar(10), f_bmpd varchar(10), f_bmpdl varchar(10), f_bmpdr varchar(10),
    f_bmprismbasel varchar(10), f_bmprismbaser varchar(10), f_bmprisml varchar(10),
    f_bmprismr varchar(10), f_bmsphl varchar(10), f_bmsphr varchar(10), f_bmva varchar(10),
    f_bmval varchar(10), f_bmvar varchar(10), f_bnaddl varchar(10), f_bnaddr varchar(10),
    f_bnaxl varchar(10), f_bnaxr varchar(10), f_bncyll varchar(10), f_bncylr varchar(10),
    f_bnhigh varchar(10), f_bnhighl varchar(10), f_bnhighr varchar(10), f_bnleeeye varchar(10),
    f_bnpd varchar(10), f_bnpdl varchar(10), f_bnpdr varchar(10), f_bnprismbasel varchar(10),
    f_bnprismbaser varchar(10), f_bnprisml varchar(10), f_bnprismr varchar(10), f_bnsphl varchar(10),
    f_bnsphr varchar(10), f_bnva varchar(10), f_bnval varchar(10), f_bnvar varchar(10),
    f_cnaxl varchar(10), f_cnaxr varchar(10), f_cnbcl varchar(10), f_cnbcr varchar(10),
    f_cncyll varchar(10), f_cncylr varchar(10), f_cnhvl varchar(10), f_cnhvr varchar(10),
    f_cnsizel varchar(10), f_cnsizer varchar(10), f_cnsphl varchar(10), f_cnsphr varchar(10)
);
insert into t_number (f_peno) values (0);
