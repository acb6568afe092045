package app.gdpr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Dialog for asking the consent.
public class ConsentDialog extends DialogFragment
{
	// Listener for in-app purchase request.
	PurchaseListener listener;

	// Package of the app to open in the store for purchase.
	String appPackage;
	
	// Get the stored NPA value as "1" or "0"; defaults to "1" if not set.
	public static String getNpaValue(Context context)
	{
		// The "ADS" file and "npa" key are shared by both readers and the two consent buttons.
		// Renaming either one on one side only splits the setting.
		SharedPreferences p = context.getSharedPreferences("ADS", Context.MODE_PRIVATE);
		// An unset key counts as 1, so non-personalized is the default. Any stored value other
		// than 1 reads as "0".
		return p.getInt("npa", 1) == 1 ? "1" : "0";
	}

	// Check if this app already has an NPA setting in the preferences.
	public static boolean hasNpaSetting(Context context)
	{
		SharedPreferences p = context.getSharedPreferences("ADS", Context.MODE_PRIVATE);
		// Tells "never chosen" apart from an explicit 1, which getNpaValue cannot do.
		return p.contains("npa");
	}
	
	// When the purchase option is clicked.
	View.OnClickListener purchaseClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Open the store page, falling back to the web URL.
			try
			{
		    	Log.d("GDPR", "Trying market URL");
				// Without an app that handles market: links this throws ActivityNotFoundException.
				// If nothing handles the web URL either, that second call throws out of onClick.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
			}
			catch (ActivityNotFoundException exception)
			{
		    	Log.d("GDPR", "Trying store/web URL");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
			}
		}
	};

	// Read name/URL line pairs from the assets and add an entry view for each.
	void loadProviders(LayoutInflater i, LinearLayout container)
	{
		AssetManager assets = getContext().getAssets();
		try (InputStream is = assets.open("providers.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is)))
		{
			// The asset holds lines in pairs: a provider name, then its URL. A trailing name with
			// no URL line is dropped.

			while (true)
			{
				String name = reader.readLine();
				if (name == null) break;

				String url = reader.readLine();
				if (url == null) break;
				// Only the URL is trimmed; the name is shown as read.
				url = url.trim();

				View providerEntry = i.inflate(LayoutIds.provider_entry, container, false);
				((TextView)providerEntry.findViewById(ViewIds.titleProvider)).setText(name);
				((TextView)providerEntry.findViewById(ViewIds.urlProvider)).setText(url);

				container.addView(providerEntry);
				Log.d("GDPR", "Read provider with name " + name);
			}
		}
		catch (IOException e)
		{
			// Entries added before the failure stay in the container.
			Log.d("GDPR", "Failed to read providers list");
		}
	}

	// Replace the in-app purchase option with the store purchase option.
	private void showPurchaseOption(View v)
	{
		// Only switch when the app package is known.
		if (appPackage == null || appPackage.isEmpty()) return;

		// Now get the actual option view, if possible.
		if (v == null) v = this.getView();
		// When called from onAttach the view does not exist yet, so this returns here.
		// onCreateView repeats the call with the inflated layout.
		if (v == null) return;

		Log.d("GDPR", "Setting purchase option");
		v.findViewById(ViewIds.button_iap).setVisibility(View.GONE);
		v.findViewById(ViewIds.description_iap).setVisibility(View.GONE);
		v.findViewById(ViewIds.button_purchase).setVisibility(View.VISIBLE);
		v.findViewById(ViewIds.description_purchase).setVisibility(View.VISIBLE);

		v.findViewById(ViewIds.button_purchase).setOnClickListener(purchaseClickListener);
	}
	
	// Set the listener for the case where the user wants to purchase the app.
	public void setListener(PurchaseListener listener)
	{
		this.listener = listener;
	}
	
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        showPurchaseOption(null);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Back and outside taps do not close the dialog; only the two consent buttons call
		// dismiss.
		setCancelable(false);
		setStyle(DialogFragment.STYLE_NORMAL, StyleIds.Theme_AppCompat_Light_Dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        getDialog().setTitle(StringIds.title);

        LinearLayout result = (LinearLayout) inflater.inflate(LayoutIds.consent_dialog, container, false);
        result.findViewById(ViewIds.button_pa).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences p = getContext().getSharedPreferences("ADS", Context.MODE_PRIVATE);
				// commit writes synchronously, so the choice is stored before the dialog closes.
				p.edit().putInt("npa", 0).commit();
				dismiss();
			}
		});
        result.findViewById(ViewIds.button_npa).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences p = getContext().getSharedPreferences("ADS", Context.MODE_PRIVATE);
				p.edit().putInt("npa", 1).commit();
				dismiss();
			}
		});
        result.findViewById(ViewIds.button_iap).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
					listener.onIapRequested();
				else
					Log.d("GDPR", "We don't have a listener, what now?");
			}
		});
        result.findViewById(ViewIds.button_list_providers).setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v)
			{
        		Log.d("GDPR", "Showing provider list");
				// getView is the layout returned by onCreateView, which is already set by the time
				// a click arrives.
				View sv = getView().findViewById(ViewIds.providerScroll);
				sv.setVisibility(sv.getVisibility() == View.GONE
					? View.VISIBLE : View.GONE);
			}
		});

		loadProviders(inflater, result.findViewById(ViewIds.providers));
        showPurchaseOption(result);
        return result;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Nothing extra is stored; listener and appPackage are not part of the saved state.
        super.onSaveInstanceState(outState);
    }

	public static interface PurchaseListener
	{
		public void onIapRequested();
	}
}
