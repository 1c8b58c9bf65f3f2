/*
 * Lets the user pick a delivery method and a payment method after the user info step, then passes
 * both with the user info to OrderConfirmFragment. setUserInfo must be called after the view is
 * created, because it fills both spinners from string arrays and wires the save button. Spinner
 * positions are used directly as enum indexes. validate rejects any choice where cash on delivery
 * and post delivery are not chosen together.
 */
package ru.ellenor.caloriecounter.shop;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.shop.model.Delivery;
import ru.ellenor.caloriecounter.shop.model.PaySystem;
import ru.ellenor.caloriecounter.shop.model.UserInfo;
import ru.ellenor.caloriecounter.utils.NotifyDialog;

public class PaymentAndDeliveryChooserFragment extends BaseMwFragment {
	private Spinner deliverySpinner;
	private Spinner paymentSpinner;

	public PaymentAndDeliveryChooserFragment(final MainActivity owner) {
		super(owner);
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.menu_delivery_payment);
	}

	@Override
	protected View onCreateView() {
		LayoutInflater inflater = LayoutInflater.from(getOwner());
		View result = inflater.inflate(R.layout.payment_and_delivery_chooser, null);
		return result;
	}

	public void setUserInfo(UserInfo userInfo) {
		deliverySpinner = (Spinner) getView().findViewById(R.id.deliverySpinner);
		paymentSpinner = (Spinner) getView().findViewById(R.id.paymentSpinner);
		// The deliveries array must follow the order of Delivery.values(), because getDelivery
		// indexes the enum with the selected position; the same holds for payments and PaySystem.
		ArrayAdapter<String> deliveryAdapter = new ArrayAdapter<String>(getOwner(), R.layout.simple_spinner_item, getOwner().getResources().getStringArray(R.array.deliveries));
		deliveryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deliverySpinner.setAdapter(deliveryAdapter);
		ArrayAdapter<String> paymentAdapter = new ArrayAdapter<String>(getOwner(), R.layout.simple_spinner_item, getOwner().getResources().getStringArray(R.array.payments));
		paymentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paymentSpinner.setAdapter(paymentAdapter);
		getView().findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validate()) {
					// The fragment returned by showFragment is cast and given its data right away,
					// so its view must already exist when showFragment returns.
					OrderConfirmFragment fragment = (OrderConfirmFragment) getOwner().showFragment(OrderConfirmFragment.class);
					fragment.setData(userInfo, getDelivery(), getPaySystem());
				}
			}
		});
	}

	private boolean validate() {
		String notice = "";
		// The two checks cannot both fire. Cash on delivery with any non-post delivery gives the
		// cash-on-delivery error, and post with any other payment gives the post error. Cash on
		// delivery with post, or neither of them, passes.
		if (PaySystem.CASH_ON_DELIVERY.equals(getPaySystem()) && !Delivery.POST.equals(getDelivery())) {
			notice = getOwner().getString(R.string.error_cash_on_delivery);
		}
		if (Delivery.POST.equals(getDelivery()) && !PaySystem.CASH_ON_DELIVERY.equals(getPaySystem())) {
			notice = getOwner().getString(R.string.error_post_delivery);
		}
		if (!TextUtils.isEmpty(notice)) {
			NotifyDialog alert = new NotifyDialog(getOwner());
			alert.setText(notice);
			alert.show();
		}
		// Valid exactly when no notice was set; the dialog has already been shown otherwise.
		return TextUtils.isEmpty(notice);
	}

	private Delivery getDelivery() {
		// The selected position is used as an enum ordinal, so it must fall within
		// Delivery.values().
		return Delivery.values()[deliverySpinner.getSelectedItemPosition()];
	}

	private PaySystem getPaySystem() {
		return PaySystem.values()[paymentSpinner.getSelectedItemPosition()];
	}

	@Override
	protected void updateDataImpl() {
	}
	
	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}
}
