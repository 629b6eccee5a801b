/*
 * Checks that LocaleHelper's saved tag drives both the locale of the context it creates and the
 * strings it looks up. With nothing saved it starts from zh-CN, aliases are stored as their
 * supported tag, and unsupported tags fall back.
 */
package app.badge;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    public final Context context = RuntimeEnvironment.getApplication();
    public final LocaleHelper helper = LocaleHelper.INSTANCE;

    /**
     * Reads the first locale from the configuration of the context the helper builds.
     */
    public Locale localizedLocale() {
        return helper.createLocalizedContext(context).getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void savedTagDecidesTheLocalizedContextAndStrings() {
        assertEquals("zh-CN", helper.getSavedLocaleTag(context));
        assertEquals(Locale.SIMPLIFIED_CHINESE, localizedLocale());

        helper.saveLocaleTag(context, "de");
        assertEquals("de", helper.getSavedLocaleTag(context));
        assertEquals(Locale.GERMAN, localizedLocale());
        // The framework's own cancel string proves resources, not just the configuration, follow
        // the saved tag.
        assertEquals("Abbrechen", helper.getLocalizedString(context, android.R.string.cancel));

        // Aliases are saved as their supported tag; anything unsupported falls back to zh-CN.
        helper.saveLocaleTag(context, "zh-TW");
        assertEquals("zh-Hant", helper.getSavedLocaleTag(context));
        // zh-Hant carries its script through to the created locale.
        assertEquals("Hant", localizedLocale().getScript());
        helper.saveLocaleTag(context, "en-US");
        assertEquals("zh-CN", helper.getSavedLocaleTag(context));
        // The fallback also switches looked-up strings back to Chinese.
        assertEquals("取消", helper.getLocalizedString(context, android.R.string.cancel));
    }
}
