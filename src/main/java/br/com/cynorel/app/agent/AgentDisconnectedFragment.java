/*
 * Shows the disconnected-agent screen, with three controls that each start an activity: login,
 * account activation and password recovery. Each intent names its target class and is limited to
 * this app's package, so only this app's own activity can handle it. Nothing is returned to this
 * fragment; each screen runs on its own.
 */
package br.com.cynorel.app.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.cynorel.lib.R;

public class AgentDisconnectedFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.agent_disconnected, container, false);

		view.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				Intent intent = new Intent(activity, AgentAuthActivity.class);
				intent.setPackage(activity.getPackageName());
				startActivity(intent);
			}
		});

		view.findViewById(R.id.activeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				Intent intent = new Intent(activity, AgentActivateActivity.class);
				intent.setPackage(activity.getPackageName());
				startActivity(intent);
			}
		});

		view.findViewById(R.id.forgotText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				Intent intent = new Intent(activity, AgentRecoverPasswordActivity.class);
				intent.setPackage(activity.getPackageName());
				startActivity(intent);
			}
		});

		return view;
	}
}
