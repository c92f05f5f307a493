/*
 * Checks Check.isPhone, Utils.switchDouble and the network helpers' failure path; the last case
 * stops PlantServer first.
 */
package com.braremex.plantprotection.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.braremex.plantprotection.host.HostRunner;

import plantserver.PlantServer;

/** The static helpers' rules: phone numbers, money text, and the fixed reply when the server is gone. */
@RunWith(HostRunner.class)
public class UtilsTest {

	@Test
	public void isPhoneAcceptsOnlyElevenDigitsStartingWithOne() {
		assertTrue(Check.isPhone("13800000001"));
		assertTrue(Check.isPhone("19912345678"));
		// Rejected: null, empty, a first digit other than 1, ten and twelve digits, a letter, a
		// leading space and a + prefix.
		for (String bad : new String[] { null, "", "23800000001", "1380000000", "138000000012", "1380000000a",
				" 13800000001", "+8613800000001" }) {
			assertFalse(bad, Check.isPhone(bad));
		}
	}

	@Test
	public void switchDoubleGivesPlainTwoDecimalTextInAnyLocale() {
		// The default locale is global to the JVM, so it is restored in finally for the tests that
		// run after this one.
		Locale saved = Locale.getDefault();
		try {
			// Germany writes decimals with a comma, so the text must not follow the default
			// locale's number format.
			for (Locale locale : new Locale[] { Locale.GERMANY, new Locale("ar", "EG"), Locale.CHINA }) {
				Locale.setDefault(locale);
				assertEquals("12.50", Utils.switchDouble(12.5));
				assertEquals("1234567.89", Utils.switchDouble(1234567.891));
				assertEquals("16.00", Utils.switchDouble(20 * 0.8));
				// 0.1f widens to 0.10000000149011612 and must still come out as 0.10.
				assertEquals("0.10", Utils.switchDouble(0.1f));
				assertEquals("-3.00", Utils.switchDouble(-3));
				// Any value must give digits, a dot and exactly two decimals within 0.005 of it,
				// e.g. 99.999 → 100.00 and 1e7 / 3 → 3333333.33.
				for (double value : new double[] { 0, 0.005, 99.999, 1e7 / 3 }) {
					String text = Utils.switchDouble(value);
					assertTrue(text, text.matches("-?[0-9]+\\.[0-9]{2}"));
					assertEquals(value, Double.parseDouble(text), 0.005);
				}
			}
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void unreachableServerGives405AndFailedUpload() throws Exception {
		PlantServer.stop();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "version"));
		// With the backend stopped, the request still returns this fixed text rather than
		// throwing.
		assertEquals("{\"result\":\"405\"}", NetworkService.getPostResult("Admin", params));

		// A real 3-byte file, so the failure comes from the unreachable server and not from a
		// missing file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		Map<String, String> form = new HashMap<String, String>();
		form.put("action", "personal");
		assertFalse(UploadImage.uploadFile(file.getPath(), form, "file", RuntimeEnvironment.getApplication()));
	}
}
