/*
 * Renders one flight into this layout. render inflates the flight-details row, fills its text
 * views from a FlightInfo and then replaces any earlier content, so repeated calls show only the
 * latest flight. Terminal and gate lines get a bold label followed by the value or a no-data text.
 * Temperatures use Integer.MIN_VALUE as "no data". The status view's background colour is chosen
 * from the flight's status code.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlatia.seh.R;

import unnamed.FlightInfo;
import unnamed.WeatherIcons;

public class FlightDetails extends LinearLayout
{
	/**
	 * These are per instance, so render() fills the FlightDetails it is called on and uses its
	 * inflater.
	 */
	private LinearLayout mInstance;
	/**
	 * Looked up once per instance in the constructor and reused on every render.
	 */
	private LayoutInflater mInflater;

	/**
	 * Reads no XML attributes; the layout stays empty until render is called.
	 */
	public FlightDetails(Context context)
	{
		super(context);

		mInstance = this;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public FlightDetails(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mInstance = this;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void render(FlightInfo flight)
	{
		// Inflated against this layout so the row gets matching layout params, but attached only
		// at the end after removeAllViews.
		View view = mInflater.inflate(R.layout.portal_adapter_flight_details, mInstance, false);

		TextView tvDA = (TextView)view.findViewById(R.id.tvDepartureAirport); // Aéroport de départ
		TextView tvDC = (TextView)view.findViewById(R.id.tvDepartureCity); // Ville de départ
		TextView tvAA = (TextView)view.findViewById(R.id.tvArrivalAirport); // Aéroport d'arrivée
		TextView tvAC = (TextView)view.findViewById(R.id.tvArrivalCity); // Ville d'arrivée
		TextView tvSC = (TextView)view.findViewById(R.id.tvStatus); // Statut du vol
		TextView tvDD = (TextView)view.findViewById(R.id.tvDepartureDay); // Jour de départ
		TextView tvDH = (TextView)view.findViewById(R.id.tvDepartureHour); // Heure de départ
		TextView tvAD = (TextView)view.findViewById(R.id.tvArrivalDay); // Jour d'arrivée
		TextView tvAH = (TextView)view.findViewById(R.id.tvArrivalHour); // Heure d'arrivée
		TextView tvDT = (TextView)view.findViewById(R.id.tvDepartureTerminal); // Terminal de départ
		TextView tvDG = (TextView)view.findViewById(R.id.tvDepartureGate); // Porte de départ
		TextView tvAT = (TextView)view.findViewById(R.id.tvArrivalTerminal); // Terminal d'arrivée
		TextView tvAG = (TextView)view.findViewById(R.id.tvArrivalGate); // Porte d'arrivée
		RelativeLayout iwD = (RelativeLayout)view.findViewById(R.id.imgDepartureWeather); // Image de l'état du temps au départ
		TextView tvDp = (TextView)view.findViewById(R.id.tvDepartureTemperature); // Température au départ
		RelativeLayout iwA = (RelativeLayout)view.findViewById(R.id.imgArrivalWeather); // Image de l'état du temps à l'arrivée
		TextView tvAp = (TextView)view.findViewById(R.id.tvArrivalTemperature); // Température à l'arrivée
		TextView mC = (TextView)view.findViewById(R.id.tvCompany); // Compagnie aérienne
		TextView tvBL = (TextView)view.findViewById(R.id.tvManufacturer); // Appareil
		TextView tvD = (TextView)view.findViewById(R.id.tvDuration); // Durée du vol

		// The terminal label is reused for both departure and arrival, then replaced by the gate
		// label for the two gate lines.
		String text = mInstance.getResources().getString(R.string.flightinfo_more_terminal);
		StringBuilder builder = new StringBuilder();
		builder.append(text);
		builder.append(" ");
		// A value equal to the literal string "null" counts as missing and shows the no-data text.
		builder.append((flight.getDepartureTerminal().equals("null")) ? mInstance.getResources().getString(R.string.flightinfo_nodata) : flight.getDepartureTerminal());

		String itemText = builder.toString();
		SpannableString tDepart = new SpannableString(itemText);
		StyleSpan bold = new StyleSpan(Typeface.BOLD);
		// Bolds only the label: with a label "Terminal" and value "2E" the text is "Terminal 2E"
		// and characters 0 to 8 are bold.
		tDepart.setSpan(bold, 0, text.length(), 0);

		builder.setLength(0);
		builder.append(text);
		builder.append(" ");
		builder.append((flight.getArrivalTerminal().equals("null")) ? mInstance.getResources().getString(R.string.flightinfo_nodata) : flight.getArrivalTerminal());

		itemText = builder.toString();
		SpannableString tArrivee = new SpannableString(itemText);
		// A fresh StyleSpan is made for each SpannableString rather than sharing one.
		bold = new StyleSpan(Typeface.BOLD);
		tArrivee.setSpan(bold, 0, text.length(), 0);

		builder.setLength(0);

		text = mInstance.getResources().getString(R.string.flightinfo_more_gate);
		builder.append(text);
		builder.append(" ");
		builder.append((flight.getDepartureGate().equals("null")) ? mInstance.getResources().getString(R.string.flightinfo_nodata) : flight.getDepartureGate());

		itemText = builder.toString();
		SpannableString gDepart = new SpannableString(itemText);
		bold = new StyleSpan(Typeface.BOLD);
		gDepart.setSpan(bold, 0, text.length(), 0);

		builder.setLength(0);
		builder.append(text);
		builder.append(" ");
		builder.append((flight.getArrivalGate().equals("null")) ? mInstance.getResources().getString(R.string.flightinfo_nodata) : flight.getArrivalGate());

		itemText = builder.toString();
		SpannableString gArrivee = new SpannableString(itemText);
		bold = new StyleSpan(Typeface.BOLD);
		gArrivee.setSpan(bold, 0, text.length(), 0);

		tvDA.setText(flight.getDepartureAirport());
		tvDC.setText(flight.getDepartureCity());
		tvDD.setText(flight.getDepartureDay());
		tvDH.setText(flight.getDepartureHour());
		tvAA.setText(flight.getArrivalAirport());
		tvAC.setText(flight.getArrivalCity());
		tvAD.setText(flight.getArrivalDay());
		tvAH.setText(flight.getArrivalHour());
		tvDT.setText(tDepart);
		tvDG.setText(gDepart);
		tvAT.setText(tArrivee);
		tvAG.setText(gArrivee);

		builder.setLength(0);

		// Integer.MIN_VALUE marks a missing temperature; any other value is shown with a degree
		// sign, so 21 becomes "21°".
		if (flight.getDepartureTemperature() == Integer.MIN_VALUE)
		{
			builder.append(mInstance.getResources().getString((R.string.flightinfo_nodata)));
		}
		else
		{
			builder.append(flight.getDepartureTemperature());
			builder.append("°");
		}

		tvDp.setText(builder.toString());
		builder.setLength(0);

		if (flight.getArrivalTemperature() == Integer.MIN_VALUE)
		{
			builder.append(mInstance.getResources().getString((R.string.flightinfo_nodata)));
		}
		else
		{
			builder.append(flight.getArrivalTemperature());
			builder.append("°");
		}

		tvAp.setText(builder.toString());

		// Both weather icons are drawn into their containers with the same size argument.
		WeatherIcons.setWeatherIcon(iwD, flight.getDepartureWeatherIcon(), 60);
		WeatherIcons.setWeatherIcon(iwA, flight.getArrivalWeatherIcon(), 60);

		mC.setText(flight.getCompany());
		tvBL.setText(flight.getManufacturer());
		tvD.setText(flight.getDuration());

		tvSC.setText(flight.getStatus());

		// "unknown", "diverted" and "delayed" get the orange background, "cancelled" and
		// "notoperational" the red one, and every other code, including unlisted ones, gets green.
		if (flight.getStatusCode().equals("unknown") || flight.getStatusCode().equals("diverted") || flight.getStatusCode().equals("delayed"))
		{
			tvSC.setBackgroundResource(R.drawable.title_with_arrow_orange);
		}
		else if (flight.getStatusCode().equals("cancelled") || flight.getStatusCode().equals("notoperational"))
		{
			tvSC.setBackgroundResource(R.drawable.title_with_arrow_red);
		}
		else
		{
			tvSC.setBackgroundResource(R.drawable.title_with_arrow_green);
		}

		// Clearing first means each render leaves exactly one row in the layout.
		mInstance.removeAllViews();
		mInstance.addView(view);
	}
}
