/*
 * Settings screen for NevnapProvider2 widgets, also opened by PinnedReceiver after pinning.
 */
package biz.renretec.nevnap.settings;

import biz.renretec.nevnap.provider.NevnapProvider2;

public class SettingsActivity2 extends SettingsActivity {
    @Override
    Class<?> getProviderClass() {
        return NevnapProvider2.class;
    }
}
