/*
 * Covers the insurance and loan flows, from home tile and contract to form, and the policy news
 * with its attachment download. Each test is logged in as the VIP account by the @Before method.
 * tile() opens the home menu, taps a grid position and follows the started screen, and agreeTo()
 * adds the contract step in front of a form. Results are checked twice: once by querying the
 * server with NetworkService and once through the personal centre's lists and detail screens,
 * which personalRow() opens on a fresh PersonalActivity.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.util.DownloadService;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.io.File;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Insurance, loans and policy news, from the home tiles and the personal centre's rows. */
@RunWith(HostRunner.class)
public class InsuranceLoanNewsTest {

	@Before
	public void login() {
		Host.login(Host.VIP, Host.PASSWORD);
	}

	/** Taps a home tile (0 consultation … 5 news) and opens the screen it starts. */
	private static <T extends android.app.Activity> T tile(int position, Class<T> screen) {
		MenuActivity menu = Host.open(MenuActivity.class);
		// What opening the menu started is read off and dropped, so the follow below picks up the
		// screen started by the tile tap.
		Host.started();
		GridView grid = (GridView) menu.findViewById(R.id.gradeView);
		// No view and id 0 are passed, which works as long as the tile listener goes by position
		// alone.
		grid.performItemClick(null, position, 0);
		return Host.follow(screen);
	}

	/** The contract screen: refused until agreed, then opens the form. */
	private static <T extends android.app.Activity> T agreeTo(int position, Class<T> form, String title) {
		AgreementActivity agreement = tile(position, AgreementActivity.class);
		// The contract text loads asynchronously, and its title tells the insurance contract from
		// the loan contract.
		Host.until("the contract", () -> Host.text(agreement, R.id.title).equals(title));
		// Submitting before ticking agreement is refused with a toast. Only agree followed by
		// submit opens the form.
		Host.click(agreement, R.id.submit);
		assertEquals("您是否同意该合同条款?", Host.toast());
		Host.click(agreement, R.id.agree);
		Host.click(agreement, R.id.submit);
		return Host.follow(form);
	}

	/**
	 * Taps the positive button of the newest AlertDialog; every form submission below needs this
	 * confirmation before it is sent.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens a row of the personal centre and returns the screen it starts. */
	private static <T extends android.app.Activity> T personalRow(int row, Class<T> screen) {
		Host.click(Host.open(PersonalActivity.class), row);
		return Host.follow(screen);
	}

	@Test
	public void insurancePolicyIsSentListedAndShownOnItsSlip() throws Exception {
		ProtectionActivity form = agreeTo(3, ProtectionActivity.class, "农业保险协议");
		// The name is prefilled from the stored real name and the phone from the account, before
		// any typing.
		assertEquals(Host.prefs().getString(EntitySp.REALNAME, ""), Host.text(form, R.id.pro_name));
		assertEquals("13800000001", Host.text(form, R.id.pro_phone));
		Host.type(form, R.id.pro_name, "张小三"); // the insured person
		Host.type(form, R.id.pro_person_age, "47");
		Host.click(form, R.id.pro_type);
		// Type item 0 and fee item 1 are chosen here; the slip later shows what these choices
		// produced.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.click(form, R.id.pro_fei);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.click(form, R.id.submit_pro);
		confirm();
		// Sending goes over the network, so the success toast is waited for, not read at once.
		Host.untilToast("投保成功,请到个人中心查看");
		// The server's insurance list for user "101" is read directly. Its first entry is expected
		// to be this policy. The id card number was never typed, so it comes with the account
		// data.
		JSONObject sent = new JSONObject(NetworkService.getPostResult("Admin", Arrays.<NameValuePair>asList(
				new BasicNameValuePair("action", "insuranceList"), new BasicNameValuePair("userId", "101"))))
				.getJSONArray("data").getJSONObject(0);
		assertEquals("张小三 13800000001 430621198003150017",
				sent.getString("Name") + " " + sent.getString("Phone") + " " + sent.getString("IdCard"));

		MyProtectActivity policies = personalRow(R.id.bd, MyProtectActivity.class);
		ListView list = (ListView) policies.findViewById(R.id.listview);
		Host.until("the policies", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Searching by a policy number narrows the list to exactly one row, whose slip shows its
		// state.
		Host.type(policies, R.id.searchtitle, "BX2024030109");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("已生效", Host.text(Host.follow(GuaranteeSlipActivity.class), R.id.slip_state));
		// Clearing the search brings back the full list, where row 0 is expected to be the new
		// policy; the age, 47, identifies it.
		Host.type(policies, R.id.searchtitle, "");
		list.performItemClick(null, 0, 0);
		GuaranteeSlipActivity slip = Host.follow(GuaranteeSlipActivity.class);
		assertEquals("意外险", Host.text(slip, R.id.slip_insurance));
		assertEquals("47", Host.text(slip, R.id.slip_age));
		assertEquals("一年", Host.text(slip, R.id.slip_deadline));
		assertEquals("100", Host.text(slip, R.id.loan_fei));
		assertTrue(Host.text(slip, R.id.slip_content).startsWith("意外伤害身故保险-100000元"));
		assertEquals("13800000001", Host.text(slip, R.id.slip_phone));
		assertEquals(R.drawable.icon_dj03, shadowOf(((ImageView) slip.findViewById(R.id.slip_level)).getDrawable())
				.getCreatedFromResId());
	}

	@Test
	public void insuranceFormRefusesMissingFieldsAndBadPhone() {
		// The form is opened directly, without the home tile or the contract.
		Host.server();
		ProtectionActivity form = Host.open(ProtectionActivity.class);
		Host.click(form, R.id.submit_pro);
		assertEquals("有必填项未填!", Host.toast());
		Host.type(form, R.id.pro_person_age, "30");
		// With age, type and fee filled and the name left as prefilled, the only remaining
		// complaint is the ten-digit phone.
		Host.type(form, R.id.pro_phone, "2380000000");
		Host.click(form, R.id.pro_type);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.click(form, R.id.pro_fei);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.click(form, R.id.submit_pro);
		assertEquals("手机号格式不正确", Host.toast());
	}

	@Test
	public void loanApplicationIsSentAndListedWithItsDetail() {
		LoanActivity form = agreeTo(4, LoanActivity.class, "农户小额贷款协议");
		assertEquals("13800000001", Host.text(form, R.id.loan_phone));
		// Only the term is filled at first, so the amount is still missing and submission is
		// refused.
		Host.type(form, R.id.loan_deline, "12个月");
		Host.click(form, R.id.submit_loan);
		assertEquals("有必填项未填!", Host.toast());
		Host.type(form, R.id.loan_money, "30000");
		Host.click(form, R.id.submit_loan);
		confirm();
		Host.untilToast("申请成功,请到个人中心查看");

		MyLoanListActivity loans = personalRow(R.id.dk, MyLoanListActivity.class);
		ListView list = (ListView) loans.findViewById(R.id.listview);
		Host.until("the loans", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
		MyLoanActivity loan = Host.follow(MyLoanActivity.class);
		// contains is used so that any label text around the shown values does not matter.
		assertTrue(Host.text(loan, R.id.loan_money).contains("30000"));
		assertTrue(Host.text(loan, R.id.loan_decline).contains("12个月"));
		assertTrue(Host.text(loan, R.id.loan_rate).contains("0.8‰"));
		assertTrue(Host.text(loan, R.id.loan_state).contains("审核中"));
	}

	@Test
	public void policyNewsAttachmentDownloadsAndBackgroundServiceStopsAtTheEnd() {
		RuleActivity news = tile(5, RuleActivity.class);
		ExpandableListView groups = news.getExpandableListView();
		Host.until("the news groups", () -> groups.getExpandableListAdapter() != null);
		// Two news groups are expected.
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
		groups.expandGroup(0);
		// After group 0 is expanded, flat position 0 is its header and flat position 1 is its
		// first child article list.
		groups.performItemClick(null, 1, 0);
		RuleListActivity articles = Host.follow(RuleListActivity.class);
		ListView list = (ListView) articles.findViewById(R.id.listview);
		Host.until("the articles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		int row = 0;
		// Walks the two rows until one's title contains the wanted notice. If none matches,
		// getView goes past the last row and throws.
		while (!((android.widget.TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textview))
				.getText().toString().contains("补贴发放通知")) {
			row++;
		}
		list.performItemClick(null, row, 0);
		RuleContentActivity article = Host.follow(RuleContentActivity.class);
		Host.until("the article", () -> Host.text(article, R.id.ruletitle).contains("补贴发放通知"));

		// no card: the folder can't be made, the tap says so
		File card = Environment.getExternalStorageDirectory();
		// Pointing storage at a path that does not exist and marking the card removed makes folder
		// creation fail, which produces the SD-card error toast.
		ShadowEnvironment.setExternalStorageDirectory(new File(card, "none/sd").toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Host.click(article, R.id.rulefujian);
		confirm();
		Host.untilToast("SD卡错误");
		// Real storage is restored before the second try so the download can succeed.
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.click(article, R.id.rulefujian);
		confirm();
		// Waits until the progress dialog with a "后台下载" negative button is the newest dialog.
		// Tapping that button moves the download to the background service.
		Host.until("the progress dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE) != null
				&& "后台下载".equals(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
						.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString()));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The application's queue of started services also holds the home screen's push service,
		// so entries are skipped until the DownloadService intent comes up. If none does, the loop
		// ends in a NullPointerException.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!DownloadService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the home's push service
		}

		Host.untilToast("下载成功");
		// The file is saved under plant/ on external storage, and a non-empty length shows bytes
		// were written.
		File file = new File(Environment.getExternalStorageDirectory(), "plant/policy_notice.pdf");
		assertTrue(file.length() > 0);
		Intent open = Host.waitStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());

		// Robolectric does not run started services by itself, so the service is built with the
		// captured intent and started by hand with startId 1.
		DownloadService download = Robolectric.buildService(DownloadService.class, service).create().get();
		download.onStartCommand(service, 0, 1);
		// The service is expected to stop itself once the download reports completion.
		Host.until("the service to stop at 100", () -> shadowOf(download).isStoppedBySelf());
	}
}
