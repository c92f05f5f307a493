/*
 * Robolectric tests for buying a service plan and for the local checks on the way. tapRow waits
 * until a plain list has a row with the given text and clicks that position; unlike the order
 * lists there is no header offset. form opens the purchase form with the extras the terms screen
 * passes on, and submit fills in the area, taps submit and answers the password dialog. balance
 * reads the stored balance as a BigDecimal, so results can be compared without floating-point
 * rounding.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.braremex.plantprotection.dto.ServiceDTO;
import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.ui.ServiceContentActivity;
import com.braremex.plantprotection.ui.ServiceSubActivity;
import com.braremex.plantprotection.ui.TongActivity;
import com.braremex.plantprotection.util.EntitySp;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Service plans: Shop → 服务 → type → project → terms → area, money, password and balance → submitService,
 * and the rules it rests on. Seeded type 2 病虫害统防统治 has project 3 水稻统防统治 (水稻, 30 元/亩).
 */
@RunWith(HostRunner.class)
public class ServicePlanTest {

	/** Taps the row of a plain list whose text is the given one. */
	private static void tapRow(Activity screen, String text) {
		ListView list = (ListView) screen.findViewById(R.id.listview);
		// Rows arrive from the server, so the test polls until the adapter exists and shows the
		// text, then looks the position up again.
		Host.until("a row " + text, () -> list.getAdapter() != null && position(list, text) >= 0);
		int i = position(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static int position(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no recycled view, and all its texts are searched.
			if (Host.texts(adapter.getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The form for 水稻统防统治 as the terms screen opens it. */
	private static ServiceContentActivity form() {
		Intent intent = new Intent();
		intent.putExtra("id", "3");
		intent.putExtra("plant", "水稻");
		// With price "30", money is the area times 30.
		intent.putExtra("price", "30");
		return Host.open(ServiceContentActivity.class, intent);
	}

	/** Types the area, taps 提交申请 and answers the password dialog. */
	private static void submit(ServiceContentActivity form, String area, String password) {
		Host.type(form, R.id.area, area);
		Host.click(form, R.id.submit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog means submit was refused before a password was asked.
		assertNotNull("no password dialog", dialog);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the OK button posted before the caller checks toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static BigDecimal balance() {
		// Throws NumberFormatException if no balance is stored, because the default is empty text.
		return new BigDecimal(Host.prefs().getString(EntitySp.BALANCE, ""));
	}

	@Test
	public void shopServiceBuysAPlanThatShowsInServiceOrders() {
		Host.login(Host.VIP, Host.PASSWORD);
		BigDecimal before = balance();
		ShopActivity shop = Host.open(ShopActivity.class);
		Host.click(shop, R.id.service);
		ServiceActivity types = Host.follow(ServiceActivity.class);
		tapRow(types, "病虫害统防统治");
		ServiceSubActivity projects = Host.follow(ServiceSubActivity.class);
		assertEquals("病虫害统防统治", Host.text(projects, R.id.center));
		tapRow(projects, "水稻统防统治");
		TongActivity terms = Host.follow(TongActivity.class);
		assertEquals("水稻病虫害统一防治", Host.text(terms, R.id.title));
		Host.click(terms, R.id.agree);
		Host.click(terms, R.id.submit);
		ServiceContentActivity form = Host.follow(ServiceContentActivity.class);
		assertEquals("水稻", Host.text(form, R.id.plantName));
		assertEquals("30元/亩", Host.text(form, R.id.plantPrice));

		submit(form, "1.7", Host.PASSWORD);
		// 1.7 × 30 = 51, shown with two decimals.
		assertEquals("51.00", Host.text(form, R.id.money));
		Host.untilToast("购买成功");
		assertTrue(form.isFinishing());
		// BigDecimal.equals also compares scale, so the new stored balance must keep the old
		// value's number of decimals; 200.00 must become 149.00.
		assertEquals(before.subtract(new BigDecimal("51")), balance());

		ServiceListActivity orders = Host.open(ServiceListActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		Host.until("the new service order", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object row = list.getAdapter().getItem(i);
				// Null items are header and footer rows; the new order is matched by area, name
				// and parent type together.
				if (row != null && "1.7".equals(((ServiceDTO) row).getServiceArea())
						&& "水稻统防统治".equals(((ServiceDTO) row).getServiceName())
						&& "病虫害统防统治".equals(((ServiceDTO) row).getServiceFatherName())) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void termsMustBeAgreedToApply() {
		Intent intent = new Intent();
		intent.putExtra("id", "1");
		intent.putExtra("name", "水稻全程托管");
		intent.putExtra("title", "水稻从育秧到收割全程服务");
		intent.putExtra("detail", "包含育秧、机插、施肥、植保、收割全部环节");
		intent.putExtra("plant", "水稻");
		intent.putExtra("price", "80");
		intent.putExtra("father", "作物全程解决方案");
		TongActivity terms = Host.open(TongActivity.class, intent);
		assertEquals("我已阅读该解决方案", Host.text(terms, R.id.text));

		Host.click(terms, R.id.submit);
		assertEquals("您是否同意该合同条款?", Host.toast());
		Host.click(terms, R.id.agree);
		// Two taps tick and then untick the box; the toast is cleared so the next check cannot
		// pass on the old toast.
		Host.click(terms, R.id.agree);
		ShadowToast.reset();
		Host.click(terms, R.id.submit);
		assertEquals("unticked again", "您是否同意该合同条款?", Host.toast());
		assertNull(Host.started());

		Host.click(terms, R.id.agree);
		Host.click(terms, R.id.submit);
		Intent form = Host.started();
		// Once ticked, submit opens the form and passes on the id and price from the terms
		// screen's extras.
		assertEquals(ServiceContentActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("1", form.getStringExtra("id"));
		assertEquals("80", form.getStringExtra("price"));
	}

	@Test
	public void areaGivesMoneyAndAnEmptyAreaIsRefused() {
		ServiceContentActivity form = form();
		Host.type(form, R.id.area, "2.5");
		assertEquals("75.00", Host.text(form, R.id.money));
		// A lone "." must not break the live total, and ".5" then gives 0.5 × 30 = 15.00.
		Host.type(form, R.id.area, ".");
		Host.type(form, R.id.area, ".5");
		assertEquals("15.00", Host.text(form, R.id.money));

		Host.type(form, R.id.area, "");
		Host.click(form, R.id.submit);
		assertEquals("请输入种植面积", Host.toast());
		// An area of 0 is refused with the same toast as an empty one, before any password is
		// asked.
		Host.type(form, R.id.area, "0");
		ShadowToast.reset();
		Host.click(form, R.id.submit);
		assertEquals("请输入种植面积", Host.toast());
		assertNull("no password asked", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void wrongPasswordShortBalanceAndServerRefusalBuyNothing() {
		Host.login(Host.PLAIN, Host.PASSWORD);
		BigDecimal before = balance();
		ServiceContentActivity form = form();

		submit(form, "1", "654321");
		assertEquals("密码不正确", Host.toast());

		// The area is the balance divided by 30 and rounded down, plus one, so the cost always
		// exceeds the balance. A balance of 100 gives area 4 and cost 120.
		submit(form, before.divide(new BigDecimal("30"), 0, RoundingMode.DOWN).add(BigDecimal.ONE).toString(),
				Host.PASSWORD);
		assertEquals("您的余额不足,请充值", Host.toast());

		// The stored balance lets the purchase through; the server's balance does not.
		Host.prefs().edit().putString(EntitySp.BALANCE, "100000").commit();
		// 1000 × 30 = 30000 is within the stored balance, so the form sends the request, and the
		// refusal comes from the server.
		submit(form, "1000", Host.PASSWORD);
		Host.untilToast("购买失败");
		assertFalse(form.isFinishing());
		// On a refusal the stored balance is left unchanged and the form stays open.
		assertEquals("100000", Host.prefs().getString(EntitySp.BALANCE, ""));
	}
}
