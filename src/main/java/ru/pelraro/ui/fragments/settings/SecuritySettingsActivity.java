/*
 * Shows the security settings screen: it inflates a layout with a fragment container, places a new
 * SecuritySettingsFragment there and sends a security-view analytics event on every creation.
 */
package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;

import park.hotm.email.app.R;

import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SecuritySettingsActivity")
public class SecuritySettingsActivity extends BaseMailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_settings);
		showFragment(com.vk.auth.client.R.id.fragment_container, new SecuritySettingsFragment());
		MailAppDependencies.analytics(getApplicationContext()).securityView();
	}
}
