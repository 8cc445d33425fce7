/*
 * Clickable text span for the settings page that opens its URL in whatever app handles
 * ACTION_VIEW, drawn without the default underline.
 */
package app.call.proximity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

/** url_str clickable span for settings page  */
public final class UrlClickableSpan extends ClickableSpan {
	public final String url;
	public final SettingsActivity activity;

	public UrlClickableSpan(final SettingsActivity activity, final String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void onClick(final View v) {
		// Failures, such as no app being able to open the URL, are only logged, so a tap may do
		// nothing.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void updateDrawState(TextPaint tp) {
		// super applies the default link color and underline, and the underline is then turned
		// off.
		super.updateDrawState(tp);
		tp.setUnderlineText(false);
	}
}
