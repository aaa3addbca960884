/*
 * Widget provider that draws the shared widget contents into the widget2 layout.
 */
package biz.renretec.nevnap.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import biz.renretec.nevnap.R;

public class NevnapProvider2 extends NevnapProvider {

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Set before super.onUpdate, since each widget update builds its views from this field.
		layout = R.layout.widget2;
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
