/*
 * Builds T-SQL batch strings for looking up one customer in a store database. The GetNewPeno
 * statement adds one to the counter in t_number and returns the new value as a 12-digit
 * zero-padded string. For example, 42 becomes 43 and comes back as '000000000043'. When the update
 * changed a number of rows other than one, it returns '-1'. The three methods each splice an
 * escaped customer number into a batch. Each batch first gathers that customer's record numbers
 * into #tmprecsqno, then returns one result set: the customer profile, one row per purchase
 * record, or one row per purchase line. The statements of a batch must run in order on one
 * connection, because later statements read temp tables that earlier ones fill.
 */
package com.fs.fsforandroid;

/**
 * Has only static members, and each method builds its batch from its argument alone. What calls
 * share lives on the database side: temp table names such as #tmprecsqno and #tmpcross. Every
 * batch drops and rebuilds those tables.
 */
public class QueryString{
	//宣告取得新顧客編號(f_peno)的指令
	public static String GetNewPeno = "update t_number set f_peno = (select top 1 t_number.f_peno from t_number) + 1 from t_number where t_number.f_peno = (select top 1 t_number.f_peno from t_number) select (case when @@rowcount = 1 then substring(str(t_number.f_peno + 1000000000000, 13), 2, 12) else '-1' end) as f_peno from t_number;";
	//將單引號加倍，避免輸入值跳出SQL字串
	private static String EscapeSqlString(String Value){
		// Doubling each quote keeps the value inside the single-quoted SQL literal it is spliced
		// into: A'B becomes A''B, which the server reads back as A'B. Null comes back as null, and
		// Java concatenation then writes the text null between the quotes.
		return Value == null ? null : Value.replace("'", "''");
	}
	//宣告顧客資料查詢的指令，以f_peno取得顧客資料以便顯示在客戶資料頁面；
	public static String InputPenoGetCustDataRecordForDisplay(String ComputerID){
		// Escaped once up front because the value is spliced into three places: the anchor of the
		// record search, the literal f_peno column and the final customer filter.
		ComputerID = EscapeSqlString(ComputerID);
		String ReturnString;
		ReturnString = "";
		// SELECT ... INTO below fails if its target table already exists, and a temp table lasts
		// for the whole connection session. So a table left over from an earlier batch on the same
		// connection is dropped first. The tempdb prefix lets Object_Id find session temp tables.
		ReturnString += "If Object_Id('tempdb..#tmprecsqno') is not null ";
		ReturnString += "Begin ";
		ReturnString += "Drop Table #tmprecsqno ";
		ReturnString += "End ";
		// This lone semicolon ends the IF block. SQL Server needs the statement before WITH to be
		// terminated, or the CTE is a syntax error.
		ReturnString += "; ";
		// Recursive CTE. The anchor takes every record number that t_cross lists for this
		// customer. Each recursive step adds the t_sell03.f_recsqno of any t_sell03 row whose
		// f_recsqno02 points at a record already found. Example: t_cross gives R1; a t_sell03 row
		// (R2, R1) adds R2; a row (R3, R2) then adds R3.
		ReturnString += "With t_recsqno AS ";
		ReturnString += "( ";
		ReturnString += "Select ";
		ReturnString += "t_cross.f_recsqno As f_recsqno ";
		ReturnString += "From t_cross ";
		ReturnString += "Where t_cross.f_peno = '" + ComputerID + "' ";
		// A recursive CTE needs UNION ALL between the anchor and the recursive member. The
		// duplicates it lets through are removed by the DISTINCT below.
		ReturnString += "Union All ";
		ReturnString += "Select ";
		ReturnString += "t_sell03.f_recsqno As f_recsqno ";
		ReturnString += "From t_recsqno ";
		// The join runs from a found record, matched on f_recsqno02, to the record that refers to
		// it, taken from f_recsqno. It does not follow links the other way.
		ReturnString += "Inner Join t_sell03 On t_recsqno.f_recsqno = t_sell03.f_recsqno02 ";
		// Without this filter, a t_sell03 row with a null f_recsqno would add a null record number
		// to the set.
		ReturnString += "Where t_sell03.f_recsqno Is Not Null ";
		ReturnString += ") ";
		// DISTINCT collapses a record reached more than once, such as one listed twice in t_cross
		// or reached by two t_sell03 paths. SELECT * works here because the CTE has the single
		// column f_recsqno.
		ReturnString += "Select Distinct ";
		ReturnString += "* Into #tmprecsqno ";
		ReturnString += "From t_recsqno ";
		ReturnString += "; ";
		// Same drop-before-create guard, for the per-record date table.
		ReturnString += "If Object_Id('tempdb..#tmppenorecsqno') is not null ";
		ReturnString += "Begin ";
		ReturnString += "Drop Table #tmppenorecsqno ";
		ReturnString += "End ";
		ReturnString += "; ";
		ReturnString += "Select ";
		// Every row gets the same literal customer number instead of a joined value. That lets the
		// GROUP BY below fold all records into one summary row, keyed by the id the final select
		// joins on.
		ReturnString += "'" + ComputerID + "' as f_peno, ";
		ReturnString += "a.f_recsqno As f_recsqno, ";
		// The date comes from the first source that has one, in the order t_sell, t_osell,
		// t_cust02, otherwise ''. A record found only in t_osell gets that table's date; a record
		// found in none of them keeps ''.
		ReturnString += "(Case When t_sell.f_date is not null then t_sell.f_date ";
		ReturnString += "when t_osell.f_date is not null then t_osell.f_date ";
		ReturnString += "when t_cust02.f_date is not null then t_cust02.f_date ";
		ReturnString += "else '' end) as f_date ";
		ReturnString += "into #tmppenorecsqno ";
		ReturnString += "From #tmprecsqno AS a ";
		// Left joins keep every collected record even when it appears in none of the three tables,
		// so it still counts toward the total.
		ReturnString += "left join t_sell on a.f_recsqno = t_sell.f_recsqno ";
		ReturnString += "left join t_osell on a.f_recsqno = t_osell.f_recsqno ";
		ReturnString += "left join t_cust02 on a.f_recsqno = t_cust02.f_recsqno ";
		ReturnString += "; ";
		// Same guard for the summary table.
		ReturnString += "If Object_Id('tempdb..#tmppenocount') is not null ";
		ReturnString += "Begin ";
		ReturnString += "Drop Table #tmppenocount ";
		ReturnString += "End ";
		ReturnString += "; ";
		// Folds the customer's rows into one: f_recsqnocount counts the rows of #tmppenorecsqno,
		// and f_date01 and f_date02 are the lowest and highest f_date. With no collected records
		// this table stays empty.
		ReturnString += "SELECT ";
		ReturnString += "a.f_peno as f_peno, ";
		ReturnString += "count(*) as f_recsqnocount, ";
		ReturnString += "min(a.f_date) as f_date01, ";
		ReturnString += "max(a.f_date) as f_date02 ";
		ReturnString += "into #tmppenocount ";
		ReturnString += "FROM #tmppenorecsqno as a ";
		ReturnString += "GROUP BY a.f_peno ";
		ReturnString += "; ";
		// Only this last statement returns rows. The SELECT INTO statements above store their
		// results and send nothing back. No row comes back when t_cust has no such f_peno.
		ReturnString += "select ";
		ReturnString += "t_cust.f_peno as f_peno, ";
		// Nullable text columns become '' and are right-trimmed, so the display gets neither nulls
		// nor fixed-width padding.
		ReturnString += "(case when t_cust.f_cust is null then '' else rtrim(t_cust.f_cust) end) as f_cust, ";
		ReturnString += "(case when t_cust.f_card is null then '' else rtrim(t_cust.f_card) end) as f_card, ";
		// f_name alone has no null guard, so a null name stays null in the result.
		ReturnString += "rtrim(t_cust.f_name) as f_name, ";
		// Only the stored value '1' yields 男; any other value, null included, yields 女.
		ReturnString += "(case when t_cust.f_sex = '1' then '男' else '女' end) as f_sex, ";
		ReturnString += "(case when t_cust.f_birt is null then '' else t_cust.f_birt end) as f_birt, ";
		ReturnString += "(case when t_cust.f_tel is null then '' else rtrim(t_cust.f_tel) end) as f_tel, ";
		ReturnString += "(case when t_cust.f_mobi is null then '' else rtrim(t_cust.f_mobi) end) as f_mobi, ";
		ReturnString += "(case when t_cust.f_email is null then '' else rtrim(t_cust.f_email) end) as f_email, ";
		ReturnString += "(case when t_cust.f_zip is null then '' else rtrim(t_cust.f_zip) end) as f_zip, ";
		ReturnString += "(case when t_cust.f_address is null then '' else rtrim(t_cust.f_address) end) as f_address, ";
		ReturnString += "(case when t_cust.f_area is null then '' else rtrim(t_cust.f_area) end) as f_area, ";
		ReturnString += "(case when t_area.f_name is null then '' else rtrim(t_area.f_name) end) as f_areaname, ";
		// t_mifare is left-joined, so a customer without a row there gets class '' and f_fbpoint
		// 0.
		ReturnString += "(case when t_mifare.f_class is null then '' else t_mifare.f_class end) as f_class, ";
		ReturnString += "(case when t_mifare.f_fbpoint is null then 0 else t_mifare.f_fbpoint end) as f_fbpoint, ";
		// A customer with no collected records has no #tmppenocount row, so this shows count 0 and
		// empty first and last dates.
		ReturnString += "(case when a.f_recsqnocount is null then 0 else a.f_recsqnocount end) as f_recsqnocount, ";
		ReturnString += "(case when a.f_date01 is null then '' else a.f_date01 end) as f_firstdate, ";
		ReturnString += "(case when a.f_date02 is null then '' else a.f_date02 end) as f_lastdate ";
		ReturnString += "from t_cust ";
		// The area name is matched on t_cust.f_area = t_area.f_code. An unmatched code gives an
		// empty f_areaname, while f_area still shows the code.
		ReturnString += "left join t_area on t_cust.f_area = t_area.f_code ";
		ReturnString += "left join t_mifare on t_cust.f_peno = t_mifare.f_peno ";
		// The summary table joins on f_peno, which holds the same literal id used by the WHERE
		// below.
		ReturnString += "left join #tmppenocount as a on t_cust.f_peno = a.f_peno ";
		ReturnString += "where t_cust.f_peno = '" + ComputerID + "'";
		// The returned batch can be run again on the same connection, because each temp table is
		// dropped before it is refilled.
		return ReturnString;
	}
	//宣告顧客購買主資料顯示的指令，以f_peno取得客戶購買主資料；
	public static String InputPenoGetCustBuyMasterDataForDisplay(String ComputerID){
		// Escaped once, then used in the record-search anchor and as the literal f_peno of every
		// output row.
		ComputerID = EscapeSqlString(ComputerID);
		// Holds the whole batch. The single expression assigned below runs to the return, so an
		// added statement must go inside that concatenation, ended with '; ' like the others.
		String ReturnString;
		// Step order in the batch: rebuild #tmprecsqno as the profile query does, then build
		// #tmpcross with one row per record and matching t_cross row. Next, sum t_take amounts per
		// record into #tmptake01 and copy t_take rows of f_kind '1' or '3' into #tmptake02. A
		// final select then joins all of these. A record with several kind '1' or '3' t_take rows
		// therefore appears once per such row.
		ReturnString = "";
		// f_type is chosen in order. First, a trimmed f_memo06 between '1' and '9' is used as is;
		// this is a text comparison, so '10' also passes. Next, any non-blank bf* field gives '1',
		// then bm* gives '2', then bn* gives '3', and a non-blank f_cnsphr or f_cnsphl gives '9';
		// otherwise '1'. AND binds tighter than OR, so each null-and-blank pair is tested as a
		// unit. The comma join to t_cross drops records that have no t_cross row.
		ReturnString += "If Object_Id('tempdb..#tmprecsqno') is not null " +
						"Begin " +
						"Drop Table #tmprecsqno " +
						"End " +
						"; " +
						"With t_recsqno AS " +
						"( " +
						"Select " +
						"t_cross.f_recsqno As f_recsqno " +
						"From t_cross " +
						"Where t_cross.f_peno = '" + ComputerID + "' " +
						"Union All " + 
						"Select " +
						"t_sell03.f_recsqno As f_recsqno " +
						"From t_recsqno Inner Join t_sell03 On t_recsqno.f_recsqno = t_sell03.f_recsqno02 " +
						"Where t_sell03.f_recsqno Is Not Null " +
						") " +
						"Select Distinct " +
						"* Into #tmprecsqno " +
						"From t_recsqno " +
						"; " +
						"If Object_Id('tempdb..#tmpcross') is not null " + 
						"Begin " +
						"Drop Table #tmpcross " +
						"End " +
						"; " +
						"Select " +
						"'" + ComputerID + "' as f_peno, " +
						"a.f_recsqno As f_recsqno, " +
						"(Case When t_sell.f_date is not null then t_sell.f_date " +
						"when t_osell.f_date is not null then t_osell.f_date " +
						"when t_cust02.f_date is not null then t_cust02.f_date " +
						"else '' end) as f_date, " +
						"t_cross.f_kind as f_kind,  " +
						"(case when t_cust02.f_memo06 is not null and ltrim(rtrim(t_cust02.f_memo06)) >= '1' and ltrim(rtrim(t_cust02.f_memo06)) <= '9' then ltrim(rtrim(t_cust02.f_memo06)) " +
						"when t_cust02.f_bfhigh is not null and rtrim(t_cust02.f_bfhigh) <> '' or " +
						"t_cust02.f_bfpd is not null and rtrim(t_cust02.f_bfpd) <> '' or " +
						"t_cust02.f_bfsphr is not null and rtrim(t_cust02.f_bfsphr) <> '' or " +
						"t_cust02.f_bfprismr is not null and rtrim(t_cust02.f_bfprismr) <> '' or " +
						"t_cust02.f_bfpdr is not null and rtrim(t_cust02.f_bfpdr) <> '' or " +
						"t_cust02.f_bfhighr is not null and rtrim(t_cust02.f_bfhighr) <> '' or " +
						"t_cust02.f_bfsphl is not null and rtrim(t_cust02.f_bfsphl) <> '' or  " +
						"t_cust02.f_bfprisml is not null and rtrim(t_cust02.f_bfprisml) <> '' or " +
						"t_cust02.f_bfpdl is not null and rtrim(t_cust02.f_bfpdl) <> '' or " + 
						"t_cust02.f_bfhighl is not null and rtrim(t_cust02.f_bfhighl) <> '' then '1' " +
						"when t_cust02.f_bmhigh is not null and rtrim(t_cust02.f_bmhigh) <> '' or  " +
						"t_cust02.f_bmpd is not null and rtrim(t_cust02.f_bmpd) <> '' or  " +
						"t_cust02.f_bmsphr is not null and rtrim(t_cust02.f_bmsphr) <> '' or  " +
						"t_cust02.f_bmprismr is not null and rtrim(t_cust02.f_bmprismr) <> '' or " +
						"t_cust02.f_bmpdr is not null and rtrim(t_cust02.f_bmpdr) <> '' or " +
						"t_cust02.f_bmhighr is not null and rtrim(t_cust02.f_bmhighr) <> '' or " +
						"t_cust02.f_bmsphl is not null and rtrim(t_cust02.f_bmsphl) <> '' or  " +
						"t_cust02.f_bmprisml is not null and rtrim(t_cust02.f_bmprisml) <> '' or " +
						"t_cust02.f_bmpdl is not null and rtrim(t_cust02.f_bmpdl) <> '' or " +
						"t_cust02.f_bmhighl is not null and rtrim(t_cust02.f_bmhighl) <> '' then '2' " +
						"when t_cust02.f_bnhigh is not null and rtrim(t_cust02.f_bnhigh) <> '' or  " +
						"t_cust02.f_bnpd is not null and rtrim(t_cust02.f_bnpd) <> '' or  " +
						"t_cust02.f_bnsphr is not null and rtrim(t_cust02.f_bnsphr) <> '' or  " +
						"t_cust02.f_bnprismr is not null and rtrim(t_cust02.f_bnprismr) <> '' or " +
						"t_cust02.f_bnpdr is not null and rtrim(t_cust02.f_bnpdr) <> '' or " +
						"t_cust02.f_bnhighr is not null and rtrim(t_cust02.f_bnhighr) <> '' or " +
						"t_cust02.f_bnsphl is not null and rtrim(t_cust02.f_bnsphl) <> '' or  " +
						"t_cust02.f_bnprisml is not null and rtrim(t_cust02.f_bnprisml) <> '' or " +
						"t_cust02.f_bnpdl is not null and rtrim(t_cust02.f_bnpdl) <> '' or " +
						"t_cust02.f_bnhighl is not null and rtrim(t_cust02.f_bnhighl) <> '' then '3' " +
						"when t_cust02.f_cnsphr is not null and rtrim(t_cust02.f_cnsphr) <> '' or " +
						"t_cust02.f_cnsphl is not null and rtrim(t_cust02.f_cnsphl) <> '' then '9' " +
						"else '1' end) as f_type " +
						"into #tmpcross " +
						"From #tmprecsqno AS a " + 
						"left join t_sell on a.f_recsqno = t_sell.f_recsqno " +
						"left join t_osell on a.f_recsqno = t_osell.f_recsqno " +
						"left join t_cust02 on a.f_recsqno = t_cust02.f_recsqno, " +
						"t_cross " +
						"where a.f_recsqno = t_cross.f_recsqno  " +
						"; " +
						"If Object_Id('tempdb..#tmptake01') is not null " +
						"Begin " +
						"Drop Table #tmptake01 " +
						"End " +
						"; " +
						"Select " +
						"t_take.f_recsqno as f_recsqno,  " +
						"sum(t_take.f_amon01 + t_take.f_amon02) as f_amon " +
						"into #tmptake01 " +
						"From #tmprecsqno as a, t_take " +
						"where a.f_recsqno = t_take.f_recsqno " +
						"group by t_take.f_recsqno " +
						"; " +
						"If Object_Id('tempdb..#tmptake02') is not null " +
						"Begin " +
						"Drop Table #tmptake02 " +
						"End " +
						"; " +
						"Select " +
						"t_take.f_recsqno as f_recsqno,  " + 
						"t_take.f_date as f_date,  " +
						"t_take.f_code01 as f_code03, " +
						"t_take.f_code02 as f_code04 " +
						"into #tmptake02 " + 
						"From #tmprecsqno as a, t_take " + 
						"where a.f_recsqno = t_take.f_recsqno and (t_take.f_kind = '1' or t_take.f_kind = '3') " +
						"; " +
						"select b.f_peno as f_peno, " +
						"b.f_recsqno as f_recsqno, " +
						"(case when b.f_kind = '1' or b.f_kind = '4' then (case when t_sell.f_comp is null then '' else rtrim(t_sell.f_comp) end) " +
						"when b.f_kind = '2' then (case when t_osell.f_comp is null then '' else rtrim(t_osell.f_comp) end) " +
						"when b.f_kind = '3' then '' else '' end) as f_comp, " +
						"(case when b.f_kind = '1' or b.f_kind = '4' then (case when sellcomp.f_name is null then '' else rtrim(sellcomp.f_name) end) " +
						"when b.f_kind = '2' then (case when osellcomp.f_name is null then '' else rtrim(osellcomp.f_name) end) " +
						"when b.f_kind = '3' then '' else '' end) as f_compname, " +
						"(case when b.f_type = '9' then '1' else b.f_type end) as f_type, " +
						"(case when b.f_type = '1' then '遠用處方' " +
						"when b.f_type = '2' then '中距處方' " +
						"when b.f_type = '3' then '近用處方' " +
						"when b.f_type = '9' then '遠用處方' else '遠用處方' end) as f_typename, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfsphr is null then '' else rtrim(t_cust02.f_bfsphr) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmsphr is null then '' else rtrim(t_cust02.f_bmsphr) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnsphr is null then '' else rtrim(t_cust02.f_bnsphr) end) " +
						"when b.f_type = '9' then (case when t_cust02.f_cnsphr is null then '' else rtrim(t_cust02.f_cnsphr) end) else '' end) as f_bfsphr, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfcylr is null then '' else rtrim(t_cust02.f_bfcylr) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmcylr is null then '' else rtrim(t_cust02.f_bmcylr) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bncylr is null then '' else rtrim(t_cust02.f_bncylr) end) " +
						"when b.f_type = '9' then (case when t_cust02.f_cncylr is null then '' else rtrim(t_cust02.f_cncylr) end) else '' end) as f_bfcylr, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfaxr is null then '' else rtrim(t_cust02.f_bfaxr) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmaxr is null then '' else rtrim(t_cust02.f_bmaxr) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnaxr is null then '' else rtrim(t_cust02.f_bnaxr) end) " +
						"when b.f_type = '9' then (case when t_cust02.f_cnaxr is null then '' else rtrim(t_cust02.f_cnaxr) end) else '' end) as f_bfaxr, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfaddr is null then '' else rtrim(t_cust02.f_bfaddr) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmaddr is null then '' else rtrim(t_cust02.f_bmaddr) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnaddr is null then '' else rtrim(t_cust02.f_bnaddr) end) else '' end) as f_bfaddr, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfprismr is null then '' else rtrim(t_cust02.f_bfprismr) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmprismr is null then '' else rtrim(t_cust02.f_bmprismr) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnprismr is null then '' else rtrim(t_cust02.f_bnprismr) end) else '' end) as f_bfprismr, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfprismbaser is null then '' else rtrim(t_cust02.f_bfprismbaser) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmprismbaser is null then '' else rtrim(t_cust02.f_bmprismbaser) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnprismbaser is null then '' else rtrim(t_cust02.f_bnprismbaser) end) else '' end) as f_bfprismbaser, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfpdr is null then '' else rtrim(t_cust02.f_bfpdr) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmpdr is null then '' else rtrim(t_cust02.f_bmpdr) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnpdr is null then '' else rtrim(t_cust02.f_bnpdr) end) else '' end) as f_bfpdr, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfhighr is null then '' else rtrim(t_cust02.f_bfhighr) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmhighr is null then '' else rtrim(t_cust02.f_bmhighr) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnhighr is null then '' else rtrim(t_cust02.f_bnhighr) end) else '' end) as f_bfhighr, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfvar is null then '' else rtrim(t_cust02.f_bfvar) end) " +					
						"when b.f_type = '2' then (case when t_cust02.f_bmvar is null then '' else rtrim(t_cust02.f_bmvar) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnvar is null then '' else rtrim(t_cust02.f_bnvar) end) else '' end) as f_bfvar, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfsphl is null then '' else rtrim(t_cust02.f_bfsphl) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmsphl is null then '' else rtrim(t_cust02.f_bmsphl) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnsphl is null then '' else rtrim(t_cust02.f_bnsphl) end) " +
						"when b.f_type = '9' then (case when t_cust02.f_cnsphl is null then '' else rtrim(t_cust02.f_cnsphl) end) else '' end) as f_bfsphl, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfcyll is null then '' else rtrim(t_cust02.f_bfcyll) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmcyll is null then '' else rtrim(t_cust02.f_bmcyll) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bncyll is null then '' else rtrim(t_cust02.f_bncyll) end) " +
						"when b.f_type = '9' then (case when t_cust02.f_cncyll is null then '' else rtrim(t_cust02.f_cncyll) end) else '' end) as f_bfcyll, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfaxl is null then '' else rtrim(t_cust02.f_bfaxl) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmaxl is null then '' else rtrim(t_cust02.f_bmaxl) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnaxl is null then '' else rtrim(t_cust02.f_bnaxl) end) " +
						"when b.f_type = '9' then (case when t_cust02.f_cnaxl is null then '' else rtrim(t_cust02.f_cnaxl) end) else '' end) as f_bfaxl, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfaddl is null then '' else rtrim(t_cust02.f_bfaddl) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmaddl is null then '' else rtrim(t_cust02.f_bmaddl) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnaddl is null then '' else rtrim(t_cust02.f_bnaddl) end) else '' end) as f_bfaddl, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfprisml is null then '' else rtrim(t_cust02.f_bfprisml) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmprisml is null then '' else rtrim(t_cust02.f_bmprisml) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnprisml is null then '' else rtrim(t_cust02.f_bnprisml) end) else '' end) as f_bfprisml, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfprismbasel is null then '' else rtrim(t_cust02.f_bfprismbasel) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmprismbasel is null then '' else rtrim(t_cust02.f_bmprismbasel) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnprismbasel is null then '' else rtrim(t_cust02.f_bnprismbasel) end) else '' end) as f_bfprismbasel, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfpdl is null then '' else rtrim(t_cust02.f_bfpdl) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmpdl is null then '' else rtrim(t_cust02.f_bmpdl) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnpdl is null then '' else rtrim(t_cust02.f_bnpdl) end) else '' end) as f_bfpdl, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfhighl is null then '' else rtrim(t_cust02.f_bfhighl) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmhighl is null then '' else rtrim(t_cust02.f_bmhighl) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnhighl is null then '' else rtrim(t_cust02.f_bnhighl) end) else '' end) as f_bfhighl, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfval is null then '' else rtrim(t_cust02.f_bfval) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmval is null then '' else rtrim(t_cust02.f_bmval) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnval is null then '' else rtrim(t_cust02.f_bnval) end) else '' end) as f_bfval,\t          " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfpd is null then '' else rtrim(t_cust02.f_bfpd) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmpd is null then '' else rtrim(t_cust02.f_bmpd) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnpd is null then '' else rtrim(t_cust02.f_bnpd) end) else '' end) as f_bfpd, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfhigh is null then '' else rtrim(t_cust02.f_bfhigh) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmhigh is null then '' else rtrim(t_cust02.f_bmhigh) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnhigh is null then '' else rtrim(t_cust02.f_bnhigh) end) else '' end) as f_bfhigh, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfva is null then '' else rtrim(t_cust02.f_bfva) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmva is null then '' else rtrim(t_cust02.f_bmva) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnva is null then '' else rtrim(t_cust02.f_bnva) end) else '' end) as f_bfva, " +
						"(case when b.f_type = '1' then (case when t_cust02.f_bfleeeye is null then '' else rtrim(t_cust02.f_bfleeeye) end) " +
						"when b.f_type = '2' then (case when t_cust02.f_bmleeeye is null then '' else rtrim(t_cust02.f_bmleeeye) end) " +
						"when b.f_type = '3' then (case when t_cust02.f_bnleeeye is null then '' else rtrim(t_cust02.f_bnleeeye) end) else '' end) as f_bfleeeye, " +
						"(case when t_cust02.f_cnbcr is null then '' else rtrim(t_cust02.f_cnbcr) end) as f_cnbcr, " +
						"(case when t_cust02.f_cnhvr is null then '' else rtrim(t_cust02.f_cnhvr) end) as f_cnhvr, " +
						"(case when t_cust02.f_cnsizer is null then '' else rtrim(t_cust02.f_cnsizer) end) as f_cnsizer, " +
						"(case when t_cust02.f_cnbcl is null then '' else rtrim(t_cust02.f_cnbcl) end) as f_cnbcl, " +
						"(case when t_cust02.f_cnhvl is null then '' else rtrim(t_cust02.f_cnhvl) end) as f_cnhvl, " +
						"(case when t_cust02.f_cnsizel is null then '' else rtrim(t_cust02.f_cnsizel) end) as f_cnsizel,  " +
						"(case when t_cust02.f_memo01 is null then '' else rtrim(t_cust02.f_memo01) end) as f_memo01, " +
						"(case when t_cust02.f_memo02 is null then '' else rtrim(t_cust02.f_memo02) end) as f_memo02, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_mark01 is not null then " +
						"(case when t_sell.f_mark01 = 0 then '未取件' else '已取件' end) " +
						"when b.f_kind = '2' then '已取件' " +
						"when b.f_kind = '3' then '' else '' end) as f_takename, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_rec is not null then rtrim(t_sell.f_rec) " +
						"when b.f_kind = '2' and t_osell.f_rec is not null then rtrim(t_osell.f_rec) " +
						"when b.f_kind = '3' then '' else '' end) as f_rec,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_date is not null then rtrim(t_sell.f_date) " +
						"when b.f_kind = '2' and t_osell.f_date is not null then rtrim(t_osell.f_date) " +
						"when b.f_kind = '3' and t_cust02.f_date is not null then rtrim(t_cust02.f_date) else '' end) as f_date,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind is not null then t_sell.f_kind " +
						"when b.f_kind = '2' then '1' " +
						"when b.f_kind = '3' then '' else '' end) as f_kind,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind is not null then  " +
						"(case when t_sell.f_kind = '1' then '一般銷貨' " +
						"when t_sell.f_kind = '2' then '換架' " +
						"when t_sell.f_kind = '3' then '鏡片換處方' " +
						"when t_sell.f_kind = '4' then '隱形換處方' " +
						"when t_sell.f_kind = '5' then '隱形破片換' " +
						"when t_sell.f_kind = '6' then '客戶退貨' " +
						"when t_sell.f_kind = '7' then '寄庫取貨' " +
						"when t_sell.f_kind = '9' then '內部使用' else '' end) " +
						"when b.f_kind = '2' then '一般銷貨' " +
						"when b.f_kind = '3' then '' else '' end) as f_kindname,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_amon03 is not null then t_sell.f_amon03 " +
						"when b.f_kind = '2' and t_osell.f_amon is not null then t_osell.f_amon " +
						"when b.f_kind = '3' then 0 else 0 end) as f_undiscountamount, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_amon04 is not null then t_sell.f_amon04 " +
						"when b.f_kind = '2' then 0 " +
						"when b.f_kind = '3' then 0 else 0 end) as f_discount,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_amon is not null then t_sell.f_amon " +
						"when b.f_kind = '2' and t_osell.f_amon is not null then t_osell.f_amon " +
						"when b.f_kind = '3' then 0 else 0 end) as f_discountamount,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and take01.f_amon is not null then take01.f_amon " +
						"when b.f_kind = '2' and t_osell.f_amon is not null then t_osell.f_amon " +
						"when b.f_kind = '3' then 0 else 0 end) as f_accountamount,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_amon is not null then t_sell.f_amon - (case when take01.f_amon is null then 0 else take01.f_amon end) else 0 end) as f_unaccountamount, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_code01 is not null then rtrim(t_sell.f_code01) " +
						"when b.f_kind = '2' and t_osell.f_code01 is not null then rtrim(t_osell.f_code01) " +
						"when b.f_kind = '3' then '' else '' end) as f_code01, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and sellcode01.f_name is not null then rtrim(sellcode01.f_name) " +
						"when b.f_kind = '2' and osellcode01.f_name is not null then rtrim(osellcode01.f_name) " +
						"when b.f_kind = '3' then '' else '' end) as f_code01name, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_code02 is not null then rtrim(t_sell.f_code02) " +
						"when b.f_kind = '2' and t_osell.f_code02 is not null then rtrim(t_osell.f_code02) " +
						"when b.f_kind = '3' then '' else '' end) as f_code02, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and sellcode02.f_name is not null then rtrim(sellcode02.f_name) " +
						"when b.f_kind = '2' and osellcode02.f_name is not null then rtrim(osellcode02.f_name) " +
						"when b.f_kind = '3' then '' else '' end) as f_code02name,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and take02.f_code03 is not null then rtrim(take02.f_code03) " +
						"when b.f_kind = '2' and t_osell.f_code03 is not null then rtrim(t_osell.f_code03) " +
						"when b.f_kind = '3' then '' else '' end) as f_code03, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and sellcode03.f_name is not null then rtrim(sellcode03.f_name) " +
						"when b.f_kind = '2' and osellcode03.f_name is not null then rtrim(osellcode03.f_name) " +
						"when b.f_kind = '3' then '' else '' end) as f_code03name, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and take02.f_code04 is not null then rtrim(take02.f_code04) else '' end) as f_code04,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and sellcode04.f_name is not null then rtrim(sellcode04.f_name) else '' end) as f_code04name, " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_date02 is not null then rtrim(t_sell.f_date02) else '' end) as f_date02,  " +
						"(case when (b.f_kind = '1' or b.f_kind = '4') and take02.f_date is not null then rtrim(take02.f_date) else '' end) as f_date03 " +
						"from #tmpcross as b " +
						"left join t_sell on b.f_recsqno = t_sell.f_recsqno " +
						"left join t_comp as sellcomp on t_sell.f_comp = sellcomp.f_comp " +
						"left join t_sales as sellcode01 on t_sell.f_code01 = sellcode01.f_code " +
						"left join t_sales as sellcode02 on t_sell.f_code02 = sellcode02.f_code " +
						"left join t_osell on b.f_recsqno = t_osell.f_recsqno " +
						"left join t_comp as osellcomp on t_osell.f_comp = osellcomp.f_comp " +
						"left join t_sales as osellcode01 on t_osell.f_code01 = osellcode01.f_code " +
						"left join t_sales as osellcode02 on t_osell.f_code02 = osellcode02.f_code " +
						"left join t_sales as osellcode03 on t_osell.f_code03 = osellcode03.f_code " +
						"left join t_cust02 on b.f_recsqno = t_cust02.f_recsqno " +
						"left join #tmptake01 as take01 on b.f_recsqno = take01.f_recsqno " +
						"left join #tmptake02 as take02 on b.f_recsqno = take02.f_recsqno " +
						"left join t_sales as sellcode03 on take02.f_code03 = sellcode03.f_code " +
						"left join t_sales as sellcode04 on take02.f_code04 = sellcode04.f_code " +
						"order by f_date desc";
		// In the returned rows, f_kind '1' or '4' reads t_sell, '2' reads t_osell, and '3' gives
		// blanks or zeros. f_unaccountamount is the sale amount minus the summed t_take amounts.
		// For example, f_amon 3000 with t_take rows (1000+500) and (300+0) gives 3000 - 1800 =
		// 1200. f_type '9' is shown as '1' but keeps the cn* sphere, cylinder and axis values. A
		// memo type such as '5' gets the far label and blank prescription fields. Rows sort by the
		// output f_date text, so undated ('') rows come last.
		return ReturnString;
	}
	//宣告顧客購買明細資料顯示的指令，以f_peno取得客戶購買明細資料；
	public static String InputPenoGetCustBuyDetailDataForDisplay(String ComputerID){
		// Escaped once, then spliced into the record-search anchor and the literal f_peno column.
		ComputerID = EscapeSqlString(ComputerID);
		String ReturnString;
		ReturnString = "";
		// Drops and rebuilds #tmprecsqno the same way the other two batches do. Running either of
		// them earlier on the same connection leaves this table behind, and the guard clears it.
		ReturnString += "If Object_Id('tempdb..#tmprecsqno') is not null Begin Drop Table #tmprecsqno End ; ";
		// The same recursive search: this customer's t_cross records plus every record that
		// reaches them through t_sell03.f_recsqno02 links.
		ReturnString += "With t_recsqno AS ( Select t_cross.f_recsqno As f_recsqno From t_cross Where t_cross.f_peno = '" + ComputerID + "' ";
		ReturnString += "Union All Select t_sell03.f_recsqno As f_recsqno From t_recsqno Inner Join t_sell03 On t_recsqno.f_recsqno = t_sell03.f_recsqno02 ";
		ReturnString += "Where t_sell03.f_recsqno Is Not Null ) Select Distinct * Into #tmprecsqno From t_recsqno ; ";
		// #tmpcross is rebuilt here with the same columns and f_type rules as in the
		// purchase-record batch.
		ReturnString += "If Object_Id('tempdb..#tmpcross') is not null Begin Drop Table #tmpcross End ; ";
		ReturnString += "Select '" + ComputerID + "' as f_peno, a.f_recsqno As f_recsqno, ";
		ReturnString += "(Case When t_sell.f_date is not null then t_sell.f_date when t_osell.f_date is not null then t_osell.f_date when t_cust02.f_date is not null then t_cust02.f_date else '' end) as f_date, ";
		ReturnString += "t_cross.f_kind as f_kind, ";
		ReturnString += "(case when t_cust02.f_memo06 is not null and ltrim(rtrim(t_cust02.f_memo06)) >= '1' and ltrim(rtrim(t_cust02.f_memo06)) <= '9' then ltrim(rtrim(t_cust02.f_memo06)) ";
		ReturnString += "when t_cust02.f_bfhigh is not null and rtrim(t_cust02.f_bfhigh) <> '' or t_cust02.f_bfpd is not null and rtrim(t_cust02.f_bfpd) <> '' ";
		ReturnString += "or t_cust02.f_bfsphr is not null and rtrim(t_cust02.f_bfsphr) <> '' or t_cust02.f_bfprismr is not null and rtrim(t_cust02.f_bfprismr) <> '' ";
		ReturnString += "or t_cust02.f_bfpdr is not null and rtrim(t_cust02.f_bfpdr) <> '' or t_cust02.f_bfhighr is not null and rtrim(t_cust02.f_bfhighr) <> '' ";
		ReturnString += "or t_cust02.f_bfsphl is not null and rtrim(t_cust02.f_bfsphl) <> '' or t_cust02.f_bfprisml is not null and rtrim(t_cust02.f_bfprisml) <> '' ";
		ReturnString += "or t_cust02.f_bfpdl is not null and rtrim(t_cust02.f_bfpdl) <> '' or t_cust02.f_bfhighl is not null and rtrim(t_cust02.f_bfhighl) <> '' then '1' ";
		ReturnString += "when t_cust02.f_bmhigh is not null and rtrim(t_cust02.f_bmhigh) <> '' or t_cust02.f_bmpd is not null and rtrim(t_cust02.f_bmpd) <> '' ";
		ReturnString += "or t_cust02.f_bmsphr is not null and rtrim(t_cust02.f_bmsphr) <> '' or t_cust02.f_bmprismr is not null and rtrim(t_cust02.f_bmprismr) <> '' ";
		ReturnString += "or t_cust02.f_bmpdr is not null and rtrim(t_cust02.f_bmpdr) <> '' or t_cust02.f_bmhighr is not null and rtrim(t_cust02.f_bmhighr) <> '' ";
		ReturnString += "or t_cust02.f_bmsphl is not null and rtrim(t_cust02.f_bmsphl) <> '' or t_cust02.f_bmprisml is not null and rtrim(t_cust02.f_bmprisml) <> '' ";
		ReturnString += "or t_cust02.f_bmpdl is not null and rtrim(t_cust02.f_bmpdl) <> '' or t_cust02.f_bmhighl is not null and rtrim(t_cust02.f_bmhighl) <> '' then '2' ";
		ReturnString += "when t_cust02.f_bnhigh is not null and rtrim(t_cust02.f_bnhigh) <> '' or t_cust02.f_bnpd is not null and rtrim(t_cust02.f_bnpd) <> '' ";
		ReturnString += "or t_cust02.f_bnsphr is not null and rtrim(t_cust02.f_bnsphr) <> '' or t_cust02.f_bnprismr is not null and rtrim(t_cust02.f_bnprismr) <> '' ";
		ReturnString += "or t_cust02.f_bnpdr is not null and rtrim(t_cust02.f_bnpdr) <> '' or t_cust02.f_bnhighr is not null and rtrim(t_cust02.f_bnhighr) <> '' ";
		ReturnString += "or t_cust02.f_bnsphl is not null and rtrim(t_cust02.f_bnsphl) <> '' or t_cust02.f_bnprisml is not null and rtrim(t_cust02.f_bnprisml) <> '' ";
		ReturnString += "or t_cust02.f_bnpdl is not null and rtrim(t_cust02.f_bnpdl) <> '' or t_cust02.f_bnhighl is not null and rtrim(t_cust02.f_bnhighl) <> '' then '3' ";
		ReturnString += "when t_cust02.f_cnsphr is not null and rtrim(t_cust02.f_cnsphr) <> '' or t_cust02.f_cnsphl is not null and rtrim(t_cust02.f_cnsphl) <> '' then '9' ";
		ReturnString += "else '1' end) as f_type ";
		ReturnString += "into #tmpcross ";
		// Left joins keep records absent from t_sell, t_osell and t_cust02. The comma join to
		// t_cross, with the WHERE that follows, keeps only records that have a t_cross row, one
		// row per such t_cross row.
		ReturnString += "From #tmprecsqno AS a left join t_sell on a.f_recsqno = t_sell.f_recsqno left join t_osell on a.f_recsqno = t_osell.f_recsqno left join t_cust02 on a.f_recsqno = t_cust02.f_recsqno, ";
		ReturnString += "t_cross where a.f_recsqno = t_cross.f_recsqno ; ";
		// Returns one row per line item. Records of f_kind '1' or '4' read lines from t_sell02,
		// '2' reads from t_osell02, and '3' yields a single placeholder row.
		ReturnString += "select b.f_recsqno as f_recsqno, ";
		// Because of the left joins, a record with no line rows still yields one row, numbered
		// '0001'. So every record shows at least once.
		ReturnString += "(case when b.f_kind = '1' or b.f_kind = '4' then (case when t_sell02.f_secno is null then '0001' else rtrim(t_sell02.f_secno) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_secno is null then '0001' else rtrim(t_osell02.f_secno) end) ";
		ReturnString += "when b.f_kind = '3' then '0001' else '0001' end) as f_secno, ";
		// f_btype shows 服 only when t_sell02.f_btype is 1. Null and other values show '', and
		// t_osell lines never carry a mark.
		ReturnString += "(case when b.f_kind = '1' or b.f_kind = '4' then (case when t_sell02.f_btype is null then '' else (case when t_sell02.f_btype = 1 then '服' else '' end) end) when b.f_kind = '2' then '' else '' end) as f_btype, ";
		// A null stock code is shown as 'E' for lines from either sale table, while kind '3' rows
		// show ''.
		ReturnString += "(case when b.f_kind = '1' or b.f_kind = '4' then (case when t_sell02.f_stock is null then 'E' else rtrim(t_sell02.f_stock) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_stock is null then 'E' else rtrim(t_osell02.f_stock) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_stock, ";
		// For sale lines, t_sell.f_kind '6' switches the source from this line to the line it is
		// linked to through t_sell03 (sell02). Other sale kinds read the line itself.
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when t_sell02.f_scode is null then '' else rtrim(t_sell02.f_scode) end) ";
		// AND binds tighter than OR, so this branch reads as kind '1' or (kind '4' and sale kind
		// '6'). After the first branch, it catches kind '1' or '4' rows whose sale kind is '6',
		// plus kind '1' rows with a null sale kind. A kind '4' row with a null sale kind falls
		// through to ''.
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when sell02.f_scode is null then '' else rtrim(sell02.f_scode) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_scode is null then '' else rtrim(t_osell02.f_scode) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_scode, ";
		// f_maco, f_bran, f_pric and f_memo come from t_bar, matched on the line's f_scode. bar01
		// serves the line itself; bar02 serves the linked line when the sale kind is '6'.
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when bar01.f_maco is null then '' else rtrim(bar01.f_maco) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when bar02.f_maco is null then '' else rtrim(bar02.f_maco) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_maco is null then '' else rtrim(t_osell02.f_maco) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_maco, ";
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when bar01.f_bran is null then '' else rtrim(bar01.f_bran) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when bar02.f_bran is null then '' else rtrim(bar02.f_bran) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_bran is null then '' else rtrim(t_osell02.f_bran) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_bran, ";
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when t_sell02.f_prod is null then '' else rtrim(t_sell02.f_prod) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when sell02.f_prod is null then '' else rtrim(sell02.f_prod) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_prod is null then '' else rtrim(t_osell02.f_prod) end) ";
		// A kind '3' record has no sale lines and is labelled '** 無交易資料 **'. An f_kind outside '1'
		// to '4' gets '**'.
		ReturnString += "when b.f_kind = '3' then '** 無交易資料 **' else '**' end) as f_prod, ";
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when t_sell02.f_diff is null then '' else rtrim(t_sell02.f_diff) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when sell02.f_diff is null then '' else rtrim(sell02.f_diff) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_diff is null then '' else rtrim(t_osell02.f_diff) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_diff, ";
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when t_sell02.f_sph is null then '' else rtrim(t_sell02.f_sph) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when sell02.f_sph is null then '' else rtrim(sell02.f_sph) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_sph is null then '' else rtrim(t_osell02.f_sph) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_sph, ";
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when t_sell02.f_cyl is null then '' else rtrim(t_sell02.f_cyl) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when sell02.f_cyl is null then '' else rtrim(sell02.f_cyl) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_cyl is null then '' else rtrim(t_osell02.f_cyl) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_cyl, ";
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when t_sell02.f_ax is null then '' else rtrim(t_sell02.f_ax) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when sell02.f_ax is null then '' else rtrim(sell02.f_ax) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_ax is null then '' else rtrim(t_osell02.f_ax) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_ax, ";
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when t_sell02.f_add is null then '' else rtrim(t_sell02.f_add) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when sell02.f_add is null then '' else rtrim(sell02.f_add) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_add is null then '' else rtrim(t_osell02.f_add) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_add, ";
		// STR rounds to a whole number and right-aligns it in 10 characters, so 1499.6 becomes '
		// 1500'. A price of 0 or null is shown as ''.
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when bar01.f_pric is null or bar01.f_pric = 0 then '' else str(bar01.f_pric) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when bar02.f_pric is null or bar02.f_pric = 0 then '' else str(bar02.f_pric) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_pric is null or t_osell02.f_pric = 0 then '' else str(t_osell02.f_pric) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_pric, ";
		// f_sale always reads the record's own line, even for sale kind '6', where most other
		// columns come from the linked line.
		ReturnString += "(case when b.f_kind = '1' or b.f_kind = '4' then (case when t_sell02.f_sale02 is null or t_sell02.f_sale02 = 0 then '' else str(t_sell02.f_sale02) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_sale is null or t_osell02.f_sale = 0 then '' else str(t_osell02.f_sale) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_sale, ";
		ReturnString += "(case when (b.f_kind = '1' or b.f_kind = '4') and t_sell.f_kind <> '6' then (case when bar01.f_memo is null then '' else rtrim(bar01.f_memo) end) ";
		ReturnString += "when b.f_kind = '1' or b.f_kind = '4' and t_sell.f_kind = '6' then (case when bar02.f_memo is null then '' else rtrim(bar02.f_memo) end) ";
		ReturnString += "when b.f_kind = '2' then (case when t_osell02.f_memo is null then '' else rtrim(t_osell02.f_memo) end) ";
		ReturnString += "when b.f_kind = '3' then '' else '' end) as f_memo, ";
		// f_rec02 and f_secno02 name the sale and line that the t_sell03 link points to. They are
		// '' when the line has no link or the record is not kind '1' or '4'.
		ReturnString += "(case when b.f_kind = '1' or b.f_kind = '4' then (case when sell.f_rec is null then '' else rtrim(sell.f_rec) end) ";
		ReturnString += "when b.f_kind = '2' then '' when b.f_kind = '3' then '' else '' end) as f_rec02, ";
		ReturnString += "(case when b.f_kind = '1' or b.f_kind = '4' then (case when sell02.f_secno is null then '' else rtrim(sell02.f_secno) end) ";
		ReturnString += "when b.f_kind = '2' then '' when b.f_kind = '3' then '' else '' end) as f_secno02 ";
		// t_sell02 is reached only through t_sell, so a kind '1' or '4' record without a t_sell
		// header has no lines.
		ReturnString += "from #tmpcross as b left join t_sell on b.f_recsqno = t_sell.f_recsqno left join t_sell02 on t_sell.f_recsqno = t_sell02.f_recsqno ";
		// t_sell03 is matched on both record and line number, so each line finds its own links.
		// sell is the sale that the link's f_recsqno02 points back to.
		ReturnString += "left join t_sell03 on t_sell02.f_recsqno = t_sell03.f_recsqno and t_sell02.f_secno = t_sell03.f_secno left join t_sell as sell on t_sell03.f_recsqno02 = sell.f_recsqno ";
		// sell02 is the linked line, found by f_recsqno02 plus f_secno02. bar02 must follow it in
		// the join chain because its ON clause reads sell02.f_scode.
		ReturnString += "left join t_sell02 as sell02 on t_sell03.f_recsqno02 = sell02.f_recsqno and t_sell03.f_secno02 = sell02.f_secno left join t_bar as bar02 on sell02.f_scode = bar02.f_scode ";
		// The ORDER BY uses the output columns. Because f_secno is text, equal-width values such
		// as '0009' and '0010' sort in numeric order.
		ReturnString += "left join t_bar as bar01 on t_sell02.f_scode = bar01.f_scode left join t_osell on b.f_recsqno = t_osell.f_recsqno left join t_osell02 on t_osell.f_recsqno = t_osell02.f_recsqno order by f_recsqno asc, f_secno asc";
		// The returned batch yields only this last result set; every earlier statement either
		// drops a table or fills one.
		return ReturnString;
	}
}
