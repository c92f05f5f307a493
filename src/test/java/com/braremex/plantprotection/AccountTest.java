/*
 * Drives the login, register and password-reset screens against the stub server, the same way a
 * user would: typing into fields, tapping buttons, then checking toasts, the next started activity
 * and the saved preferences. Every test starts from the server hook, which also installs a fake
 * SMS service. The helpers nest: logIn fills the form, logInToTabs adds the wait for the main
 * tabs, and register runs the whole sign-up path and returns the login screen it ends on. The stub
 * server keeps accounts for the whole run, so new accounts get names from the clock.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.ServiceManager;
import android.telephony.SmsManager;
import android.widget.CheckBox;

import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.util.EntitySp;
import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

/** Log in, register and reset the password, from the login screen. */
@RunWith(HostRunner.class)
public class AccountTest {

	/**
	 * The host has no SMS service ("isms"), which SmsManager.divideMessage asks for the subscription: one that answers
	 * as a phone with subscription 1 and no IMS, so the framework splits the text by its own rules.
	 */
	private static void smsService() {
		// A dynamic proxy stands in for the ISms interface, so only the methods named in the
		// switch get real answers. It is registered under the same "isms" name that the framework
		// looks up.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "asBinder":
						// Answers with whatever binder the service manager now holds under "isms",
						// so the stub and its binder agree.
						return ServiceManager.getService("isms");
					case "getPreferredSmsSubscription":
						return 1;
					default:
						// Methods that return boolean must get a non-null Boolean, because
						// unboxing null into the primitive would throw. False means "no" to
						// questions such as the IMS check. Every other method gets null.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
	}

	@Before
	public void server() {
		// Runs before every test, so each one starts with the stub server available.
		Host.server();
		// The SMS stub has to be in place before any test taps "get code", because sending the SMS
		// goes through SmsManager.
		smsService();
	}

	/** Types a name and password on the login screen, sets "自动登录" and taps 登录. */
	private static void logIn(LoginActivity login, String name, String password, boolean remember) {
		Host.type(login, R.id.login_name, name);
		Host.type(login, R.id.login_password, password);
		((CheckBox) login.findViewById(R.id.remember)).setChecked(remember);
		// Tapping the button is what starts the check and the request. Everything above it only
		// fills in fields.
		Host.click(login, R.id.login_btn);
	}

	/** Logs in on a fresh login screen and waits for the main tabs. */
	private static void logInToTabs(String name, String password, boolean remember) {
		LoginActivity login = Host.open(LoginActivity.class);
		logIn(login, name, password, remember);
		// Host.waitStarted gives the intent of the next activity started. A successful login must
		// open the main tabs and also finish the login screen.
		assertEquals(MainIndexActivity.class.getName(), Host.waitStarted().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void vipFarmerLogsInAndIsRemembered() {
		logInToTabs(Host.VIP, Host.PASSWORD, true);

		SharedPreferences sp = Host.prefs();
		// These values are the stub server's record for the VIP account, copied into preferences
		// by the login.
		assertEquals(101, sp.getInt(EntitySp.USERID, 0));
		assertEquals("isVip", sp.getString(EntitySp.ISVIP, null));
		assertEquals("0.9", sp.getString(EntitySp.DISCOUNTRATE, null));
		assertEquals(3, sp.getInt(EntitySp.LEVEL, 0));
		assertEquals("13800000001", sp.getString(EntitySp.PHONE, null));
		assertEquals(Host.VIP, sp.getString(EntitySp.LOGINNAME, null));
		assertEquals(Host.PASSWORD, sp.getString(EntitySp.PASSWORD, null));
		// AppLoadingActivity skips the login screen only when REMEMBER is false
		assertFalse(sp.getBoolean(EntitySp.REMEMBER, true));
	}

	@Test
	public void plainFarmerAndExpertStoreTheirRecords() {
		logInToTabs(Host.PLAIN, Host.PASSWORD, false);
		SharedPreferences sp = Host.prefs();
		assertEquals(102, sp.getInt(EntitySp.USERID, 0));
		assertEquals("notVip", sp.getString(EntitySp.ISVIP, null));
		assertEquals("1", sp.getString(EntitySp.DISCOUNTRATE, null));
		// The box was left clear here, so REMEMBER is stored as true.
		assertTrue(sp.getBoolean(EntitySp.REMEMBER, false));

		logInToTabs(Host.EXPERT, Host.PASSWORD, true);
		assertEquals(1001, sp.getInt(EntitySp.USERID, 0));
		assertEquals(Host.EXPERT, sp.getString(EntitySp.USERNAME, null));
		// For the expert, NAME and REALNAME hold the same non-empty value.
		assertEquals(sp.getString(EntitySp.NAME, null), sp.getString(EntitySp.REALNAME, null));
		assertFalse(sp.getString(EntitySp.NAME, "").isEmpty());
		// Experts carry no VIP status, so ISVIP is stored as an empty string rather than a value.
		assertEquals("", sp.getString(EntitySp.ISVIP, null));
		assertEquals(Host.EXPERT, sp.getString(EntitySp.LOGINNAME, null));
		assertFalse(sp.getBoolean(EntitySp.REMEMBER, true));
	}

	@Test
	public void loginRefusesEmptyNameAndWrongPassword() {
		LoginActivity login = Host.open(LoginActivity.class);
		// A name made only of spaces counts as empty, so the screen refuses it before any request.
		// The progress-dialog check proves no network call began.
		logIn(login, "  ", Host.PASSWORD, false);
		assertEquals("用户名和密码不能为空", Host.toast());
		assertFalse("no request may start", ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// The password is wrong, so the failure toast appears, nothing is started, the screen
		// stays open and no USERID is written.
		logIn(login, Host.VIP, "654321", false);
		Host.untilToast("登录失败,用户名或密码错误");
		assertNull(Host.started());
		assertFalse(login.isFinishing());
		assertFalse(Host.prefs().contains(EntitySp.USERID));
	}

	// ---------------------------------------------------------------- register

	/** A fresh user name, phone and id number (the server keeps every account for the whole run). */
	private static String[] newAccount() {
		// The nano clock modulo 10^8 gives 0..99999999, padded to eight digits. For example,
		// 1234567 becomes "01234567".
		String n = String.format("%08d", System.nanoTime() % 100000000L);
		// The results are the username "reg"+8 digits, an 11-character phone number "139"+8
		// digits, and an 18-character id number made of a 10-digit prefix plus the same 8 digits.
		return new String[] { "reg" + n, "139" + n, "4306211980" + n };
	}

	/** Fills the whole form as a user does: county from the picker, two crops. */
	private static void fill(RegisterActivity form, String username, String password, String phone, String idCard) {
		Host.type(form, R.id.name, "王五");
		Host.type(form, R.id.username, username);
		Host.type(form, R.id.password, password);
		Host.type(form, R.id.phone, phone);
		Host.type(form, R.id.idCard, idCard);
		Host.click(form, R.id.xian);
		// The county picker is an alert-dialog list. Item 2 is the entry that the next line checks
		// by name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("岳阳县", Host.text(form, R.id.xian));
		Host.type(form, R.id.zhen, "荣家湾");
		Host.type(form, R.id.cun, "新开");
		Host.type(form, R.id.zu, "2");
		Host.type(form, R.id.plantarea, "6.5");
		// Crops are tapped in this order. The login test later expects them saved in the same
		// order, separated by a space.
		Host.click(form, R.id.shuidao);
		Host.click(form, R.id.yumi);
	}

	/** Opens the register screen from the login screen, registers and returns to a new login screen. */
	private static LoginActivity register(String[] account, String password) {
		Host.click(Host.open(LoginActivity.class), R.id.register_btn);
		RegisterActivity form = Host.follow(RegisterActivity.class);
		fill(form, account[0], password, account[1], account[2]);
		Host.click(form, R.id.submit_register);
		Host.untilToast("注册成功");
		// After a successful registration the register screen starts a fresh login screen, and
		// that is the screen returned.
		return Host.follow(LoginActivity.class);
	}

	@Test
	public void newAccountRegistersAndLogsIn() {
		String[] account = newAccount();
		LoginActivity login = register(account, "abc123");

		logIn(login, account[0], "abc123", false);
		assertEquals(MainIndexActivity.class.getName(), Host.waitStarted().getComponent().getClassName());
		SharedPreferences sp = Host.prefs();
		// The address joins the province and city with the picked county and the typed town,
		// village and group.
		assertEquals("湖南省岳阳市岳阳县荣家湾镇新开村2组", sp.getString(EntitySp.DETAIL, null));
		assertEquals("水稻 玉米", sp.getString(EntitySp.PLANTSTYPE, null));
		assertEquals("6.5", sp.getString(EntitySp.PLANTSAREA, null));
		assertEquals(account[1], sp.getString(EntitySp.PHONE, null));
		assertEquals("notVip", sp.getString(EntitySp.ISVIP, null));
	}

	@Test
	public void registerRefusesBadFieldsAndTakenName() {
		String[] account = newAccount();
		RegisterActivity form = Host.open(RegisterActivity.class);
		// A five-character password fails the length check first. None of the other fields is
		// looked at yet.
		fill(form, account[0], "12345", account[1], account[2]);
		Host.click(form, R.id.submit_register);
		assertEquals("密码长度不能小于6", Host.toast());

		Host.type(form, R.id.password, "123456");
		// A ten-digit number starting with 2 fails the phone check, and again no request starts.
		Host.type(form, R.id.phone, "2380000000");
		Host.click(form, R.id.submit_register);
		assertEquals("手机号格式不正确", Host.toast());
		assertFalse("no request may start", ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		Host.type(form, R.id.phone, account[1]);
		// Reusing the VIP account's name lets the form through the local checks, so the server's
		// refusal is what gets tested.
		Host.type(form, R.id.username, Host.VIP);
		Host.click(form, R.id.submit_register);
		Host.untilToast("注册失败，用户名已注册");
		assertNull(Host.started());
		assertFalse(form.isFinishing());
	}

	// ---------------------------------------------------------------- password reset

	/** The code of the last SMS the app sent, to this phone. */
	private static String smsCode(String phone) {
		SmsManager sms = SmsManager.getDefault();
		// Checks that the last SMS went to this phone, then takes the digits between the code
		// label and the comma in its text.
		assertEquals(phone, shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		Matcher m = Pattern.compile("验证码为:(\\d+),").matcher(shadowOf(sms).getLastSentTextMessageParams().getText());
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void passwordResetBySmsThenNewPasswordLogsIn() {
		String[] account = newAccount();
		// Registers with the first password so that the reset has a known password to replace.
		LoginActivity login = register(account, "first1");

		Host.click(login, R.id.forget);
		ForgetPasswordActivity reset = Host.follow(ForgetPasswordActivity.class);
		Host.type(reset, R.id.phone, account[1]);
		Host.click(reset, R.id.getcode);
		String code = smsCode(account[1]);
		Host.type(reset, R.id.password, "second2");
		Host.type(reset, R.id.passwordagin, "second2");
		Host.type(reset, R.id.code, code);
		Host.click(reset, R.id.submit);
		Host.untilToast("密码已修改,请登录");
		// The reset also writes the phone and the new password into the stored preferences.
		assertEquals(account[1], Host.prefs().getString(EntitySp.PHONE, null));
		assertEquals("second2", Host.prefs().getString(EntitySp.PASSWORD, null));

		login = Host.follow(LoginActivity.class);
		// The old password must now fail, and the new one must open the main tabs.
		logIn(login, account[0], "first1", false);
		Host.untilToast("登录失败,用户名或密码错误");
		logIn(login, account[0], "second2", false);
		assertEquals(MainIndexActivity.class.getName(), Host.waitStarted().getComponent().getClassName());
	}

	@Test
	public void passwordResetRefusesWrongCodeAndUnknownPhone() {
		ForgetPasswordActivity reset = Host.open(ForgetPasswordActivity.class);
		// A fresh random "137" number that the server has no account for. The code SMS is still
		// sent, because checking the code happens on the device.
		String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
		Host.type(reset, R.id.phone, phone);
		Host.click(reset, R.id.getcode);
		String code = smsCode(phone);
		Host.type(reset, R.id.password, "second2");
		Host.type(reset, R.id.passwordagin, "second2");
		// Adding one changes the code, and the modulo keeps it six digits or fewer. For example,
		// 999999 becomes 0, which still differs from the code sent.
		Host.type(reset, R.id.code, String.valueOf((Integer.parseInt(code) + 1) % 1000000));
		Host.click(reset, R.id.submit);
		assertEquals("验证码不正确!", Host.toast());
		assertFalse("no request may start", ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		Host.type(reset, R.id.code, code);
		Host.click(reset, R.id.submit);
		// With the right code the request is sent, and the server rejects the unknown phone.
		Host.untilToast("该手机号没有注册");
		assertNull(Host.started());
	}
}
