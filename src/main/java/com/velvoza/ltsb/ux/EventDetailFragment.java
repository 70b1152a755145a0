/*
 * Shows the details of one access-control event. onCreate copies the event fields out of the
 * fragment arguments and passes the message, source id and system id on to the title, itemId and
 * accessControlSystemId fields that this class inherits. onCreateView inflates the layout. Once
 * the activity exists, bindViews fills in the place, reason, time and date. If a credential holder
 * was passed, bindViews also fills in that holder's picture, name, roles and one row per extra
 * property. Views are found through getActivity().findViewById, so they can only be bound after
 * the fragment's layout is attached.
 */
package com.velvoza.ltsb.ux;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.ltsb.R;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EventDetailFragment extends DoorDetailsFragment {

    /**
     * Raw event values from the arguments bundle; each string field falls back to an empty string
     * when its key is absent from a present bundle.
     */
    private String source;
    private String reason;
    private String message;
    private String sourceId;
    private String accessSystemId;
    private long timestamp;
    /**
     * Stays null when the arguments carry no holder, and then the holder block is never made
     * visible or filled.
     */
    private AccessControlFragment.CredentialHolder cardHolder;
    private TextView placeView;
    private TextView messageView;
    private TextView timeView;
    private TextView dateView;
    private TextView nameView;
    private TextView descriptionView;

    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            source = getArguments().getString("EVENT_ITEM_SOURCE") != null ? getArguments().getString("EVENT_ITEM_SOURCE") : "";
            sourceId = getArguments().getString("EVENT_ITEM_SOURCE_ID") != null ? getArguments().getString("EVENT_ITEM_SOURCE_ID") : "";
            message = getArguments().getString("EVENT_ITEM_MESSAGE") != null ? getArguments().getString("EVENT_ITEM_MESSAGE") : "";
            reason = getArguments().getString("EVENT_ITEM_REASON") != null ? getArguments().getString("EVENT_ITEM_REASON") : "";
            cardHolder = (AccessControlFragment.CredentialHolder) getArguments().getSerializable("EVENT_ITEM_CARDHOLDER_DATA");
            // getLong yields 0 for a missing key, so an absent timestamp becomes Date(0), the
            // epoch, when formatted in bindViews.
            timestamp = getArguments().getLong("EVENT_ITEM_TIMESTAMP") != 0 ? getArguments().getLong("EVENT_ITEM_TIMESTAMP") : 0;
            accessSystemId = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID")!= null ?
                    getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") : "";
        }

        // The inherited fields get the event message as title and the event source id as item id.
        title = message;
        itemId = sourceId;
        accessControlSystemId = accessSystemId;
        connectionBanner = new ConnectionBannerController(getActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits until here because every lookup goes through the activity's view
        // hierarchy, which only contains this fragment's layout after onCreateView has run.
        bindViews();

    }

    private void bindViews() {
        placeView = (TextView) getActivity().findViewById(R.id.txtEventPlace);
        placeView.setText(source);
        messageView = (TextView) getActivity().findViewById(R.id.txtEventMessage);
        // With an empty reason the message view keeps whatever text the layout gives it.
        if (!reason.isEmpty())
           messageView.setText(reason);
        // The date shows the abbreviated month, two-digit day and four-digit year in the default
        // locale, while the time uses the locale's medium time style in the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        Date dt = new Date(timestamp);
        timeView = (TextView) getActivity().findViewById(R.id.txtEventTime);
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        df.setTimeZone(TimeZone.getDefault());
        timeView.setText(df.format(dt));
        dateView = (TextView) getActivity().findViewById(R.id.txtEventDate);
        dateView.setText(sdf.format(dt));
        if (cardHolder != null) {
            getActivity().findViewById(R.id.cardHolderDetails).setVisibility(View.VISIBLE);
            if (cardHolder.pictureData != null) {
                // pictureData is a Base64 string; decodeByteArray returns null for bytes that are
                // not an image, which leaves the image view with no bitmap.
                byte[] decodedString = Base64.decode(cardHolder.pictureData.getBytes(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                imageView = (ImageView) getActivity().findViewById(R.id.imgCardHolderImage);
                imageView.setImageBitmap(decodedByte);
            }
            nameView = (TextView) getActivity().findViewById(R.id.txtCardHolderName);
            nameView.setText(cardHolder.holderName);
            descriptionView = (TextView) getActivity().findViewById(R.id.txtCardHolderDescription);
            descriptionView.setText(cardHolder.roles);
            if (cardHolder.rawItems != null) {
                // Each non-null entry becomes one inflated row, holding the property name as its
                // description and the property value as its value.
                for (CameraInfo rawItem : cardHolder.rawItems) {
                    if (rawItem != null) {
                        View detailItemView = LayoutInflater.from(getActivity())
                                                            .inflate(R.layout.access_ctrl_cardholder_details_list_item, null);
                        final TextView cardHolderDetailsListItemDescription = (TextView) detailItemView.findViewById(R.id.cardHolderDetailsListItemDescription);
                        cardHolderDetailsListItemDescription.setText(rawItem.getProperty("AccessControlCredentialHolderPropertyName"));
                        final TextView cardHolderDetailsListItemValue = (TextView) detailItemView.findViewById(R.id.cardHolderDetailsListItemValue);
                        cardHolderDetailsListItemValue.setText(rawItem.getProperty("AccessControlCredentialHolderPropertyValue"));
                        // Rows are appended to this list in rawItems order.
                        final LinearLayout detailsList = (LinearLayout) getActivity().findViewById(R.id.cardHolderDetailsPropertiesList);
                        // Values that are web links are not listed
                        if (!Patterns.WEB_URL.matcher(rawItem.getProperty("AccessControlCredentialHolderPropertyValue")).matches()) {
                            detailsList.addView(detailItemView);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.access_request_fragment, container, false);
        return view;
    }
}
