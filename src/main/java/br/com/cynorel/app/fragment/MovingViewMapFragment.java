/*
 * Shows where a property is: its formatted address, a small non-interactive map, and links to
 * neighborhood and route screens. onCreate reads the Realty from the arguments, onCreateView
 * builds the text, buttons and optional child fragments, onActivityCreated puts a
 * SupportMapFragment in the map container if none is there, and onResume then configures that map
 * once. The map marks the exact point with a marker when the company allows an exact location,
 * otherwise a 300 m circle. Statistics and nearby-release fragments are added only when resource
 * flags enable them.
 */
package br.com.cynorel.app.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.cynorel.app.NeighborhoodActivity;
import br.com.cynorel.app.TraceRouteActivity;
import br.com.cynorel.content.model.Realty;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.lib.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A {@link Fragment} subclass.
 * Contém o mapa do imóvel
 */
public class MovingViewMapFragment extends Fragment {
	public static final String ARG_DATA = "data";
	private Realty realty;
	private SupportMapFragment mapFragment;
	private GoogleMap map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle args = getArguments();
		// The arguments must carry a serialized Realty under ARG_DATA; every later method reads
		// this field.
		realty = (Realty) args.getSerializable(ARG_DATA);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Monta o mapa
		final FragmentManager fm = getChildFragmentManager();
		// After recreation the child manager restores the previous map fragment, so a new one is
		// only created when none is found.
		mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		
		if (mapFragment == null) {
			mapFragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, mapFragment).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.moving_view_map, container, false);
		
		// Mostra o endereço do imóvel
		TextView addressText = (TextView) view.findViewById(R.id.addressText);
		addressText.setText(getAddressToShow());
		
		// Evento OnClick para mostrar a localização do bairro no mapa 
		view.findViewById(R.id.neighborhoodText).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), NeighborhoodActivity.class);
				intent.setPackage(v.getContext().getPackageName());
				// The neighborhood and route screens both receive the coordinates and the
				// exact-location flag under these extra keys.
				intent.putExtra("br.com.cynorel.latitude", realty.latitude);
				intent.putExtra("br.com.cynorel.longitude", realty.longitude);
				// A null company is an inexact location, as on the map below
				intent.putExtra("br.com.cynorel.exactLocation", realty.company != null && realty.company.exactLocation);
				startActivity(intent);
			}
		});
		
		// Evento OnClick para traçar a rota do endereço do imóvel no mapa
		if (realty.getEntity() == Release.ENTITY
				|| getResources().getBoolean(R.bool.trace_route_sale)) {
			view.findViewById(R.id.directionText).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), TraceRouteActivity.class);
					intent.setPackage(v.getContext().getPackageName());
					intent.putExtra("br.com.cynorel.latitude", realty.latitude);
					intent.putExtra("br.com.cynorel.longitude", realty.longitude);
					intent.putExtra("br.com.cynorel.exactLocation", realty.company != null && realty.company.exactLocation);
					startActivity(intent);
				}
			});
		} else {
			view.findViewById(R.id.directionText).setVisibility(View.GONE);
		}
		
		createFragmentStatistics(view);
		createFragmentReleasesNearby(view);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Configura o mapa com a localizzação do imóvel
		if (map == null) {
			map = mapFragment.getMap();
			Resources res = getResources();
			
			int zoom = res.getInteger(R.integer.map_default_zoom);
			LatLng latLng = new LatLng(realty.latitude, realty.longitude);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
			UiSettings mapSettings = map.getUiSettings();
			// Gestures are off so the map works as a static preview; only the zoom buttons remain.
			mapSettings.setAllGesturesEnabled(false);
			mapSettings.setMyLocationButtonEnabled(false);
			mapSettings.setZoomControlsEnabled(true);
			
			// Coloca padding de 50dp na parte inferior
			int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
			map.setPadding(0, 0, 0, bottom);
			
			if (realty.company != null && realty.company.exactLocation) {
				map.addMarker(new MarkerOptions()
						.position(latLng)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default)));
			} else {
				// Desenha um círculo sobre a área nas proximidades do imóvel para uso
				// quando o imóvel não tem a localização exata
				map.addCircle(new CircleOptions()
						.center(latLng)
						.radius(300.0)
						.strokeWidth(res.getDimension(R.dimen.map_circle_width))
						.strokeColor(res.getColor(R.color.map_draw))
						.fillColor(res.getColor(R.color.map_draw_fill)));
			}
		}
	}
	
	protected void createFragmentStatistics(View view) {
		// Cria o fragment de estatística de acesso ao imóvel
		if (!(realty instanceof Release) && getResources().getBoolean(R.bool.statistics)) {
			view.findViewById(R.id.statisticsFragment).setVisibility(View.VISIBLE);
			
			final FragmentManager fm = getChildFragmentManager();
			Fragment f = fm.findFragmentById(R.id.statisticsFragment);
			
			// If a statistics fragment already sits in the container, as after recreation, it is
			// reused instead of adding a second one.
			if (f == null) {
				Bundle args = new Bundle();
				args.putInt("entity", realty.getEntity());
				args.putLong("entityId", realty.id);
				
				MovingViewStatisticsFragment fragment = new MovingViewStatisticsFragment();
				fragment.setArguments(args);
				fragment.setRetainInstance(true);
				
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.statisticsFragment, fragment);
				ft.commit();
			}
		}
	}
	
	protected void createFragmentReleasesNearby(View view) {
		View nearbyCotainer = view.findViewById(R.id.releasesNearbyFragment);
		// Cria o fragment com a lista de outros imóveis nas proximidades (Outros Destaques)
		if (getResources().getBoolean(R.bool.nav_releases) && nearbyCotainer != null) {
			final FragmentManager fm = getChildFragmentManager();
			Fragment f = fm.findFragmentById(R.id.releasesNearbyFragment);
			
			if (f == null) {
				Bundle args = new Bundle();
				args.putInt("entity", realty.getEntity());
				args.putLong("entityId", realty.id);
				
				ReleasesNearbyFragment fragment = new ReleasesNearbyFragment();
				fragment.setArguments(args);
				fragment.setRetainInstance(true);
				
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.releasesNearbyFragment, fragment);
				ft.commit();
			}
		}
	}
	
	/**
	 * Joins the non-empty parts; for address "Rua A", number "10", neighborhood "Centro", city
	 * "Rio" and state "RJ" it returns "Rua A, 10\nCentro - Rio - RJ". The number is used only when
	 * an address is present.
	 */
	protected String getAddressToShow() {
		StringBuilder addressBuilder = new StringBuilder();
		
		if (!TextUtils.isEmpty(realty.address)) {
			addressBuilder.append(realty.address);
			
			if (!TextUtils.isEmpty(realty.addressNumber)) {
				addressBuilder.append(", ");
				addressBuilder.append(realty.addressNumber);
			}
			addressBuilder.append("\n");
		}
		
		if (!TextUtils.isEmpty(realty.neighborhood)) {
			addressBuilder.append(realty.neighborhood);
		}

		if (!TextUtils.isEmpty(realty.city)) {
			if (addressBuilder.length() > 0)
				addressBuilder.append(" - ");
			addressBuilder.append(realty.city);
		}

		if (!TextUtils.isEmpty(realty.state)) {
			if (addressBuilder.length() > 0)
				addressBuilder.append(" - ");
			addressBuilder.append(realty.state);
		}

		return addressBuilder.toString();
	}
}
