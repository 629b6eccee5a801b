/*
 * Keeps the app's chosen UI language in the native_locale preferences, separate from the system
 * setting, and builds Contexts whose resources resolve in that language. Every tag is normalized
 * to one of seven supported values before it is stored or read, with zh-CN as the fallback for
 * null or unrecognized input. toLocale turns the normalized tag into a Locale, and
 * createLocalizedContext applies that Locale to a copy of the current configuration.
 */
package app.badge;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;

public final class LocaleHelper {
    public static final LocaleHelper INSTANCE = new LocaleHelper();
    /**
     * These are the only values normalizeLocaleTag returns, and each has its own branch in
     * toLocale.
     */
    public static final Set supportedLocaleTags = SetsKt.setOf(new String[]{"zh-CN", "zh-Hant", "en", "ja", "ko", "de", "fr"});

    public final String getSavedLocaleTag(Context context) {
        // Normalizing on read as well means a value written without normalization still resolves
        // to a supported tag.
        return normalizeLocaleTag(context.getSharedPreferences("native_locale", Context.MODE_PRIVATE).getString("app_locale_tag", null));
    }

    /**
     * A new configuration context is built on every call, so each lookup uses the currently saved
     * locale.
     */
    public final String getLocalizedString(Context context, int resId) {
        return createLocalizedContext(context).getString(resId);
    }

    public final Locale toLocale(String localeTag) {
        // The branch is chosen by hashCode and then confirmed with equals; a hash match alone
        // never returns a locale.
        int hash = localeTag.hashCode();
        if (hash != -372468770) {
            if (hash != 3201) {
                if (hash != 3241) {
                    if (hash != 3276) {
                        if (hash != 3383) {
                            if (hash != 3428) {
                                if (hash == 115813226 && localeTag.equals("zh-CN")) {
                                    return Locale.SIMPLIFIED_CHINESE;
                                }
                            } else if (localeTag.equals("ko")) {
                                return Locale.KOREAN;
                            }
                        } else if (localeTag.equals("ja")) {
                            return Locale.JAPANESE;
                        }
                    } else if (localeTag.equals("fr")) {
                        return Locale.FRENCH;
                    }
                } else if (localeTag.equals("en")) {
                    return Locale.ENGLISH;
                }
            } else if (localeTag.equals("de")) {
                return Locale.GERMAN;
            }
        } else if (localeTag.equals("zh-Hant")) {
            // Traditional Chinese is expressed by script (zh plus Hant) rather than by region, so
            // one locale covers tags normalized from zh-HK, zh-MO and zh-TW.
            return new Locale.Builder().setLanguage("zh").setScript("Hant").build();
        }
        // Any tag not matched above falls back to Simplified Chinese, including a tag that was
        // never normalized.
        return Locale.SIMPLIFIED_CHINESE;
    }

    public final Context createLocalizedContext(Context context) {
        Locale appLocale = toLocale(getSavedLocaleTag(context));
        // Copying the current configuration keeps its other settings and changes only the locale
        // list; the base Context is left unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocales(new LocaleList(appLocale));
        return context.createConfigurationContext(config);
    }

    /**
     * Matching is exact and case-sensitive. For example, "zh-TW" becomes "zh-Hant", "zh-Hans" and
     * "zh" become "zh-CN", and "en" stays "en", while "en-US" or "es" hit the default and become
     * "zh-CN".
     */
    public final String normalizeLocaleTag(String localeTag) {
        String normalized;
        String supported;
        // Aliases map to a supported tag; anything unknown falls back to zh-CN
        if (localeTag == null) {
            normalized = "zh-CN";
        } else {
            normalized = "zh-CN";
            switch (localeTag.hashCode()) {
                case -372468771:
                    if (localeTag.equals("zh-Hans")) {
                        normalized = "zh-CN";
                    }
                    break;
                case -372468770:
                    if (localeTag.equals("zh-Hant")) {
                        normalized = "zh-Hant";
                    }
                    break;
                case 3201:
                    if (localeTag.equals("de")) {
                        normalized = "de";
                    }
                    break;
                case 3241:
                    if (localeTag.equals("en")) {
                        normalized = "en";
                    }
                    break;
                case 3276:
                    if (localeTag.equals("fr")) {
                        normalized = "fr";
                    }
                    break;
                case 3383:
                    if (localeTag.equals("ja")) {
                        normalized = "ja";
                    }
                    break;
                case 3428:
                    if (localeTag.equals("ko")) {
                        normalized = "ko";
                    }
                    break;
                case 3886:
                    if (localeTag.equals("zh")) {
                        normalized = "zh-CN";
                    }
                    break;
                case 115813226:
                    if (localeTag.equals("zh-CN")) {
                        normalized = "zh-CN";
                    }
                    break;
                case 115813378:
                    if (localeTag.equals("zh-HK")) {
                        normalized = "zh-Hant";
                    }
                    break;
                case 115813537:
                    if (localeTag.equals("zh-MO")) {
                        normalized = "zh-Hant";
                    }
                    break;
                case 115813762:
                    if (localeTag.equals("zh-TW")) {
                        normalized = "zh-Hant";
                    }
                    break;
                default:
                    normalized = "zh-CN";
                    break;
            }
        }
        // This set check limits the result to supportedLocaleTags, whatever the switch produced.
        if (supportedLocaleTags.contains(normalized)) {
            supported = normalized;
        } else {
            supported = null;
        }
        return supported == null ? "zh-CN" : supported;
    }

    public final void saveLocaleTag(Context context, String localeTag) {
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a following getSavedLocaleTag sees the new tag.
        context.getSharedPreferences("native_locale", Context.MODE_PRIVATE).edit().putString("app_locale_tag", normalizeLocaleTag(localeTag)).apply();
    }
}
