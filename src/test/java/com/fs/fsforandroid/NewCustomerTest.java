/*
 * Drives the new-customer form against the database: helpers fill the fields, press the add button
 * and wait for the result dialog that the background work leaves, and the tests then count or read
 * t_cust rows directly. The before-hook signs the service in, so each form starts with a working
 * connection.
 */
package com.fs.fsforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.RadioButton;

import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NewCustomerTest extends StandInTest {
	@Before
	public void signedIn() throws Exception {
		signIn();
	}

	/**
	 * A fresh activity per call keeps cases from sharing field state; the phone number is the same
	 * in every case.
	 */
	private NewCustomerActivity form(String name, boolean male, String birthday, String email) {
		NewCustomerActivity form = Robolectric.buildActivity(NewCustomerActivity.class).setup().get();
		type(form, R.id.editTextNewName, name);
		((RadioButton) form.findViewById(male ? R.id.radioMale : R.id.radioFemale)).setChecked(true);
		type(form, R.id.editTextNewBirthday, birthday);
		type(form, R.id.editTextNewTEL, "0223456789");
		type(form, R.id.editTextEMail, email);
		return form;
	}

	private AlertDialog result(NewCustomerActivity form) throws Exception {
		// Forgets earlier dialogs so the wait below cannot match one left by a previous submit.
		ShadowAlertDialog.reset();
		form.findViewById(R.id.buttonNew).performClick();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded and the wait ends only at
		// the result dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String addedNumber(NewCustomerActivity form) throws Exception {
		AlertDialog dialog = result(form);
		assertEquals("新增使用者成功", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		// The test expects this button to finish the form.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitUntil(form::isFinishing);
		return message;
	}

	private int customers() throws Exception {
		try (ResultSet rows = server.getConnection().createStatement().executeQuery("select count(*) from t_cust")) {
			rows.next();
			return rows.getInt(1);
		}
	}

	@Test
	public void validFormGetsNextNumberAndIsInserted() throws Exception {
		assertEquals("電腦編號：000000000001", addedNumber(form("王小華", true, "780512", "hua@example.com")));
		try (ResultSet row = server.getConnection().createStatement()
				.executeQuery("select f_name, f_sex, f_birt, f_email from t_cust where f_peno = '000000000001'")) {
			assertTrue(row.next());
			assertEquals("王小華", row.getString(1));
			// Male is stored as 1, and birthday 780512 is stored padded to eight digits, 00780512.
			assertEquals("1", row.getString(2));
			assertEquals("00780512", row.getString(3));
			assertEquals("hua@example.com", row.getString(4));
		}
		// Empty birthday and e-mail are accepted, and the next number, 000000000002, is issued.
		assertEquals("電腦編號：000000000002", addedNumber(form("林美", false, "", "")));
		assertEquals(2, customers());
	}

	@Test
	public void fieldChecksStopWithTheirToast() throws Exception {
		// Each case is name, birthday, e-mail and expected toast: 781332 has month 13, 780229 is
		// 29 February in year 78, and ab@c has no dot after the @.
		String[][] cases = { { "", "780512", "a@b.com", "請輸入姓名" }, { "王", "781332", "a@b.com", "請輸入正確的生日" },
				{ "王", "780229", "a@b.com", "請輸入正確的生日" }, { "王", "780512", "ab@c", "請輸入正確的E-Mail" } };
		for (String[] c : cases) {
			form(c[0], true, c[1], c[2]).findViewById(R.id.buttonNew).performClick();
			// No wait here: these checks toast at the click itself.
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		NewCustomerActivity noSex = form("王", true, "780512", "");
		((RadioButton) noSex.findViewById(R.id.radioMale)).setChecked(false);
		noSex.findViewById(R.id.buttonNew).performClick();
		assertEquals("請選擇性別", ShadowToast.getTextOfLatestToast());
		assertEquals(0, customers());
	}

	@Test
	public void numberAlreadyTakenIsReportedAsFailure() throws Exception {
		// Takes the number the form would be issued next, so the insert collides.
		customer("000000000001", "王小明", "1", "00780512", "0223456789", "0911111111");
		AlertDialog dialog = result(form("王小華", true, "780512", ""));
		assertEquals("新增使用者失敗", shadowOf(dialog).getTitle().toString());
		assertEquals(1, customers());
	}

	@Test
	public void noNewNumberOrNoServiceEndsTheForm() throws Exception {
		// A 0 row in t_number is how this test leaves no new number to issue.
		sql("insert into t_number (f_peno) values (0)");
		NewCustomerActivity form = form("王小華", true, "780512", "");
		form.findViewById(R.id.buttonNew).performClick();
		waitUntil(form::isFinishing);
		assertEquals("無法連線到資料庫", ShadowToast.getTextOfLatestToast());
		serviceNotConnected();
		// The same text was shown above, so only a reset shows this toast is new.
		ShadowToast.reset();
		NewCustomerActivity unbound = form("王小華", true, "780512", "");
		unbound.findViewById(R.id.buttonNew).performClick();
		waitUntil(unbound::isFinishing);
		assertEquals("無法連線到資料庫", ShadowToast.getTextOfLatestToast());
		assertEquals(0, customers());
	}
}
