package com.QuariBex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialog
{
    /**
     * The context supplies strings, package info and the base for theming; the returned dialog is
     * created but not shown.
     */
    static AlertDialog createDialog(Context context) {

        String aboutTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The themed wrapper is used both to inflate the layout and to build the dialog, so the
        // content and the dialog frame share the AboutDialog style.
        ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.AboutDialog);
        View layout = View.inflate(cw, R.layout.about_dialog, null);

        TextView textView = (TextView) layout.findViewById(R.id.app_version);
        if (textView != null) {
            // If the package lookup fails, the version is the empty string and the formatted line
            // shows with no version.
            String version = getAppVersion(context);
            String app_version_str = context.getString(R.string.about_dialog_app_version, version);
            // The version resource goes through Html.fromHtml, so markup in the string renders as
            // styled text.
            CharSequence app_version = Html.fromHtml(app_version_str);
            textView.setText(app_version);
        }

        textView = (TextView) layout.findViewById(R.id.app_developer);
        if (textView != null) {
            // The bold tags in the argument take effect only because the formatted text is parsed
            // by Html.fromHtml on the next line.
            CharSequence app_developer = context.getString(R.string.about_dialog_developed_by, "<b>Example Apps</b>");
            app_developer = Html.fromHtml(app_developer.toString());
            textView.setText(app_developer);
            // This view is made visible here, while the branding, custom text and analytics views
            // below are hidden.
            textView.setVisibility(View.VISIBLE);
        }

        textView = (TextView) layout.findViewById(R.id.build_version);
        if (textView != null) {
            String build_version_str = "4.4.1/324";
            // This text is not parsed as HTML, unlike the version and developer lines, so tags in
            // this resource would show literally.
            CharSequence build_version = context.getString(R.string.about_dialog_build_version, build_version_str);
            textView.setText(build_version);
        }

        textView = (TextView) layout.findViewById(R.id.copyright);
        if (textView != null) {
            CharSequence copyright_str = context.getString(R.string.about_dialog_copyright, "2015");
            textView.setText(copyright_str);
        }

        View separator = layout.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        View andromo = layout.findViewById(R.id.about_andromo);
        if (andromo != null) {
            andromo.setVisibility(View.GONE);
        }

        View andromoLogo = layout.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View banner = layout.findViewById(R.id.andromo_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) layout.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        AnalyticsConfig.init();
        View analytics = layout.findViewById(R.id.analytics_notice);
        if (analytics != null) {
            analytics.setVisibility(View.GONE);
        }

        // The OK button has no listener; AlertDialog dismisses itself on a button click, so OK
        // just closes the dialog.
        return new AlertDialog.Builder(cw)
                .setTitle(aboutTitle)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    private static String getAppVersion(Context context) {
        try {
            // versionName can be null when the manifest sets none; only a missing package falls
            // back to the empty string.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
