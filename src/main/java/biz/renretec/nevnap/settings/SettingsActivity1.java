/*
 * Settings screen for NevnapProvider1 widgets; Done sends their update broadcast there.
 */
package biz.renretec.nevnap.settings;

import biz.renretec.nevnap.provider.NevnapProvider1;

public class SettingsActivity1 extends SettingsActivity {
    @Override
    Class<?> getProviderClass() {
        return NevnapProvider1.class;
    }
}
