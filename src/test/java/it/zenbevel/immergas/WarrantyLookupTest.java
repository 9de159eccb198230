/*
 * Looks up a serial on the warranty tab and checks both answer lines and their colours. The answer
 * frame starts hidden and turns visible once the reply arrives; coloured then requires each text
 * to carry exactly one colour span covering it whole.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import it.zenbevel.immergas.ui.MainActivity;

public class WarrantyLookupTest extends AppTestBase
{
	/** The text and the colour of its one colour span. */
	private static String coloured(MainActivity activity, int id)
	{
		Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(0, text.getSpanStart(spans[0]));
		assertEquals(text.length(), text.getSpanEnd(spans[0]));
		// Masking with 0xffffff drops the alpha byte so the colour prints as six hex digits, e.g.
		// opaque green 0xff008000 becomes #008000.
		return String.format("%s #%06x", text, spans[0].getForegroundColor() & 0xffffff);
	}

	@Test
	public void aSerialShowsTheTwoColouredAnswers() throws Exception
	{
		// The token is built from the same credentials, so the lookup is expected to go through
		// without a fresh login.
		storeLogin(USER, PASSWORD, token(USER, PASSWORD), true);
		MainActivity activity = launchMain();
		activity.changeTab(3);
		waitUntil("the warranty tab", () -> activity.findViewById(R.id.etmatricola) != null);
		View answer = activity.findViewById(R.id.warning_resp_frame);
		assertEquals(View.GONE, answer.getVisibility());

		((EditText) activity.findViewById(R.id.etmatricola)).setText("2205000456");
		activity.findViewById(R.id.btncercamatricola).performClick();
		waitUntil("the answer", () -> answer.getVisibility() == View.VISIBLE);

		assertEquals("Collaudata il 2022-05-20 #008000", coloured(activity, R.id.tvcollaudo_text));
		assertEquals("Garanzia estesa scaduta il 2024-05-20 #e07000", coloured(activity, R.id.tvestgar_text));
	}
}
