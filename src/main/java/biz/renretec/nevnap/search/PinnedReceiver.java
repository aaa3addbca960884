/*
 * Opens the widget configuration screen once the launcher has pinned a widget. SearchActivity
 * passes getPendingIntent() to requestPinAppWidget. When the pin succeeds, the system broadcasts
 * that intent with the new widget id added. onReceive then turns it into an APPWIDGET_CONFIGURE
 * launch of SettingsActivity2, the screen that pairs with NevnapProvider2.
 */
package biz.renretec.nevnap.search;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import biz.renretec.nevnap.settings.SettingsActivity2;

public class PinnedReceiver extends BroadcastReceiver {

    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, PinnedReceiver.class);
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare its mutability; this one is mutable so the
        // system can fill in EXTRA_APPWIDGET_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 123456, intent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // The id is -1 when the broadcast carries no widget id.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Intent configIntent = new Intent(context, SettingsActivity2.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Uri.Builder builder = Uri.parse("WIDGET://widget/id/").buildUpon().appendPath(String.valueOf(appWidgetId));
        configIntent.setData(builder.build());
        // A receiver's context is not an activity, so NEW_TASK is required; CLEAR_TASK starts the
        // screen in a fresh task.
        configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        configIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(configIntent);
    }
}
