/*
 * Checks how FormatUtils writes a listing's price under the Brazilian Portuguese locale that the
 * config qualifier selects: dots group thousands, a comma starts the cents, a missing price reads
 * as a consultation phrase, and a text price keeps its text.
 */
package br.com.cynorel.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The prices of a listing as a Brazilian phone shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class FormatUtilsPriceTest {

	@Test
	public void pricesAreInReaisAndAMissingPriceIsUnderConsulting() {
		Context context = RuntimeEnvironment.getApplication();
		// 1234567.891 is cut to two decimals, so it shows 89 cents and drops the third decimal.
		assertEquals("R$ 1.234.567,89", FormatUtils.formatPrice(context, 1234567.891));
		assertEquals("R$ 900,00", FormatUtils.formatPrice(context, Double.valueOf(900)));
		assertEquals("Valor sob consulta", FormatUtils.formatPrice(context, (Double) null));
		// A price of zero gets the same phrase as null, not "R$ 0,00".
		assertEquals("Valor sob consulta", FormatUtils.formatPrice(context, 0.0));
		assertEquals("R$ 85,50/m²", FormatUtils.formatPriceMeter(context, 85.5));
		assertEquals("A consultar", FormatUtils.formatPrice(context, "A consultar"));
	}
}
