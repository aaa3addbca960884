/*
 * Settings screen for NevnapProvider3 widgets; Done sends their update broadcast there.
 */
package biz.renretec.nevnap.settings;

import biz.renretec.nevnap.provider.NevnapProvider3;

public class SettingsActivity3 extends SettingsActivity {
    @Override
    Class<?> getProviderClass() {
        return NevnapProvider3.class;
    }
}
