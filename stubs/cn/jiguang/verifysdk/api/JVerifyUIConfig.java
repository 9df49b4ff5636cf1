// Stand-in for JiGuang JVerification's login page look. It only keeps the values given.
package cn.jiguang.verifysdk.api;

import android.view.View;
import android.widget.Toast;
import java.util.HashMap;
import java.util.Map;

/**
 * The Builder collects login page settings under string keys, and build hands a copy of them to
 * the config. In the SDK these settings shape the one-click login page, but here no value reaches
 * any page.
 */
public class JVerifyUIConfig {
    /**
     * The map is dropped, so a built config carries none of the Builder's values.
     */
    private JVerifyUIConfig(Map<String, Object> values) {
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder setNavColor(int value) {
            values.put("NavColor", value);
            return this;
        }

        public Builder setLogoImgPath(String value) {
            values.put("LogoImgPath", value);
            return this;
        }

        public Builder setLogoWidth(int value) {
            values.put("LogoWidth", value);
            return this;
        }

        public Builder setLogoHeight(int value) {
            values.put("LogoHeight", value);
            return this;
        }

        public Builder setNavReturnImgPath(String value) {
            values.put("NavReturnImgPath", value);
            return this;
        }

        public Builder setNavReturnBtnWidth(int value) {
            values.put("NavReturnBtnWidth", value);
            return this;
        }

        public Builder setNavReturnBtnHeight(int value) {
            values.put("NavReturnBtnHeight", value);
            return this;
        }

        public Builder setNavTextColor(int value) {
            values.put("NavTextColor", value);
            return this;
        }

        public Builder setNavTextSize(int value) {
            values.put("NavTextSize", value);
            return this;
        }

        public Builder setNavTextBold(boolean value) {
            values.put("NavTextBold", value);
            return this;
        }

        public Builder setStatusBarColorWithNav(boolean value) {
            values.put("StatusBarColorWithNav", value);
            return this;
        }

        public Builder setStatusBarDarkMode(boolean value) {
            values.put("StatusBarDarkMode", value);
            return this;
        }

        public Builder setNumberColor(int value) {
            values.put("NumberColor", value);
            return this;
        }

        public Builder setNumberSize(int value) {
            values.put("NumberSize", value);
            return this;
        }

        public Builder setNumberTextBold(boolean value) {
            values.put("NumberTextBold", value);
            return this;
        }

        public Builder setSloganTextSize(int value) {
            values.put("SloganTextSize", value);
            return this;
        }

        public Builder setSloganTextColor(int value) {
            values.put("SloganTextColor", value);
            return this;
        }

        public Builder setLogBtnText(String value) {
            values.put("LogBtnText", value);
            return this;
        }

        public Builder setLogBtnTextColor(int value) {
            values.put("LogBtnTextColor", value);
            return this;
        }

        public Builder setLogBtnTextSize(int value) {
            values.put("LogBtnTextSize", value);
            return this;
        }

        public Builder setLogBtnImgPath(String value) {
            values.put("LogBtnImgPath", value);
            return this;
        }

        public Builder setLogBtnHeight(int value) {
            values.put("LogBtnHeight", value);
            return this;
        }

        public Builder setLogBtnWidth(int value) {
            values.put("LogBtnWidth", value);
            return this;
        }

        public Builder setPrivacyState(boolean value) {
            values.put("PrivacyState", value);
            return this;
        }

        public Builder setLogoOffsetY(int value) {
            values.put("LogoOffsetY", value);
            return this;
        }

        public Builder setSloganOffsetY(int value) {
            values.put("SloganOffsetY", value);
            return this;
        }

        public Builder setNumFieldOffsetY(int value) {
            values.put("NumFieldOffsetY", value);
            return this;
        }

        public Builder setPrivacyTopOffsetY(int value) {
            values.put("PrivacyTopOffsetY", value);
            return this;
        }

        public Builder setLogBtnOffsetY(int value) {
            values.put("LogBtnOffsetY", value);
            return this;
        }

        public Builder setCheckedImgPath(String value) {
            values.put("CheckedImgPath", value);
            return this;
        }

        public Builder setUncheckedImgPath(String value) {
            values.put("UncheckedImgPath", value);
            return this;
        }

        public Builder setPrivacyTextWidth(int value) {
            values.put("PrivacyTextWidth", value);
            return this;
        }

        public Builder setPrivacyWithBookTitleMark(boolean value) {
            values.put("PrivacyWithBookTitleMark", value);
            return this;
        }

        public Builder setPrivacyNavColor(int value) {
            values.put("PrivacyNavColor", value);
            return this;
        }

        public Builder setPrivacyCheckboxSize(int value) {
            values.put("PrivacyCheckboxSize", value);
            return this;
        }

        public Builder setPrivacyNavTitleTextColor(int value) {
            values.put("PrivacyNavTitleTextColor", value);
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int linkColor) {
            values.put("AppPrivacyColor", new int[]{baseColor, linkColor});
            return this;
        }

        public Builder setPrivacyText(String start, String middle, String separator, String end) {
            values.put("PrivacyText", new String[]{start, middle, separator, end});
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            values.put("AppPrivacyOne", new String[]{name, url});
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            values.put("AppPrivacyTwo", new String[]{name, url});
            return this;
        }

        public Builder enableHintToast(boolean enable, Toast toast) {
            values.put("HintToast", enable ? toast : null);
            return this;
        }

        /**
         * finishFlag is ignored, and a second call replaces the first view and callback, where the
         * SDK adds each custom view to the page.
         */
        public Builder addCustomView(View view, boolean finishFlag, JVerifyUIClickCallback callback) {
            values.put("CustomView", view);
            values.put("CustomViewCallback", callback);
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(new HashMap<>(values));
        }
    }
}
