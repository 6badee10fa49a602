/*
 * Collects app, device, user and subscription details into a one-line diagnostic string and sends
 * it as the body of a feedback email. The constructor reads the version name and code from the
 * package manager into static fields. getAppVersionInfo therefore reports whatever the most
 * recently constructed instance loaded. getDiagnostics calls the user, version, OS, subscription
 * and install-date getters in that order and joins their results with " | ". sendFeedback places
 * that text after a short footer in a mailto URI.
 */
package com.dorlero.farfaria.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.core.AuthenticationManager;
import com.dorlero.farfaria.core.SubscriptionManager;
import com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType;

import java.util.Locale;

public class FeedbackHelper
{
	private final AppContext app;

	/**
	 * Static, so every construction overwrites them; before any instance exists they hold 0 and
	 * null.
	 */
	public static int versionCode;
	public static String versionName;

	public FeedbackHelper(AppContext app)
	{
		this.app = app;

		try
		{
			// Flags 0 requests only the basic package info. A missing package becomes a
			// RuntimeException, so construction fails instead of leaving the version unset.
			PackageInfo pi = getPackageManagerOrThrow().getPackageInfo(app.getPackageName(), 0);

			versionName = pi.versionName;
			versionCode = pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	private PackageManager getPackageManagerOrThrow()
	{
		PackageManager manager = app.getPackageManager();
		if (manager == null)
			throw new RuntimeException("Cannot get package manager from application object - it returned null!");
		return manager;
	}

	public void sendFeedback(Context context, String subject)
	{
		Intent email = new Intent(Intent.ACTION_SENDTO);

		// The beta flag alone picks the recipient; every other build mails the general address.
		String recipient = BuildFlags.isBetaBuild ? "schoolfeedback@kidsbooks.example" : "feedback@kidsbooks.example";
		// Subject and body are percent-encoded before they go into the URI, so spaces, newlines,
		// '&' or '?' in them can't split the mailto query.
		subject = Uri.encode(subject);
		String body = Uri.encode(getFeedbackFooter());
		email.setData(Uri.parse(String.format(Locale.getDefault(), "mailto:%s?subject=%s&body=%s",
				recipient,subject,body)));
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
		context.startActivity(Intent.createChooser(email, "Send Email"));
	}

	public String getInstallDateLabel()
	{
		return DateUtils.formatDateTime(app.getInstallDate())+"(*)";
	}

	public String getOsInfo()
	{
		return "Android "+Build.VERSION.RELEASE+" "+Build.MODEL;
	}

	public String getSubscriptionStatus()
	{
		SubscriptionManager purchases = app.getPurchases();

		SubscriptionType type = purchases.getSubscriptionType();

		// Switching on a null type would throw a NullPointerException, so this expects
		// getSubscriptionType to return a value.
		switch (type)
		{
			case NO_SUBSCRIPTION:
				return "Plan: story/day";

			case PROMO_SUBSCRIPTION:
				return "Promo ("+purchases.getUserId()+"), exp: "+DateUtils.formatDateTime(purchases.getPurchaseTime());

			case WEB_SUBSCRIPTION:
				AuthenticationManager.Credentials credentials = app.getPrefs().loadCredentials();
				// Falls back to "unknown" when no credentials are saved, instead of dereferencing
				// null.
				return "Web ("+(credentials!=null?credentials.email:"unknown")+"), exp: "+DateUtils.formatDateTime(purchases.getWebExpiry());

			case TEMPORARY_SUBSCRIPTION:
				return "Pass (exp: "+DateUtils.formatDateTime(purchases.getPassExpiry());

			case GOOGLE_PLAY_LIFETIME_SUBSCRIPTION:
				return "Subscribed (Lifetime)";

			case GOOGLE_PLAY_YEARLY_SUBSCRIPTION:
			case GOOGLE_PLAY_MONTHLY_SUBSCRIPTION:
				return "Subscribed (IAP)";

			// Covers any type not listed above and shows that type's own label.
			default:
				return "Plan: "+type.label();
		}
	}

	public String getFeedbackFooter()
	{
		return "\n\n\n"+"The following information is to help us support you better:\n"+getDiagnostics();
	}

	/**
	 * <user>|<app version>|<phone OS>|<subscription description>|Installed: <install date>
	 * @return Diagnostic data for support
	 */
	public String getDiagnostics()
	{
		AuthenticationManager authManager = app.getPrefs();
		// An authenticated user contributes the user id; otherwise the first field reads NOT
		// AUTHENTICATED.
		String userInfo = authManager.isAuthenticated() ? authManager.getUserId() : "NOT AUTHENTICATED";

		return String.format(Locale.getDefault(),
				"%s | %s | %s | %s | Installed: %s",
				userInfo,
				getAppVersionInfo(),
				getOsInfo(),
				getSubscriptionStatus(),
				getInstallDateLabel()
		);
	}

	/**
	 * @return the value stored in the manifest for android:versionName
	 */
	public String getVersionName()
	{
		try
		{
			// Reads the package info again on each call rather than using the static versionName
			// set by the constructor.
			return getPackageManagerOrThrow().getPackageInfo(app.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String getAppVersionInfo()
	{
		// Uses Locale.US so the version code always prints with ASCII digits, for example "3.2
		// (57) BASE".
		return String.format(Locale.US, "%s (%d) %s", versionName, versionCode, getBuildFlavor());
	}

	public String getBuildFlavor()
	{
		// Checked in order, and the first true flag wins, so a build with both isGooglePlay and
		// isBetaBuild reports BASE; with no flag set the result is "FL?".
		if (BuildFlags.isGooglePlay)
			return "BASE";
		else if (BuildFlags.isBetaBuild)
			return "EDU";
		else if (BuildFlags.isAmazon)
			return "KINDLE";
		else if (BuildFlags.isSandbox)
			return "FP";
		else if (BuildFlags.isFreeTrial)
			return "OB";
		else if (BuildFlags.isFableFlavor)
			return "FABLE";
		else if (BuildFlags.noPurchases)
			return "CHROME";
		else if (BuildFlags.isSubscriptionFlavor)
			return "MILK";
		else
			return "FL?";


	}
}
