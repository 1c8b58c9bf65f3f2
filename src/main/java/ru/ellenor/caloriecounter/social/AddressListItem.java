package ru.ellenor.caloriecounter.social;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;

/**
 * Address book row: a check box that marks the record as chosen, its name and address.
 */
public class AddressListItem extends LinearLayout {

	public AddressListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static AddressListItem inflate(Context context) {
		return (AddressListItem) View.inflate(context, R.layout.address_list_item, null);
	}

	public void setData(final AddressBookRecord record) {
		CheckBox check = (CheckBox) findViewById(R.id.check);
		// The listener is dropped first so a recycled row does not write into the new record.
		check.setOnCheckedChangeListener(null);
		check.setChecked(record.checked);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				record.checked = isChecked;
			}
		});
		((TextView) findViewById(R.id.text_name)).setText(record.name);
		((TextView) findViewById(R.id.text_address)).setText(record.address);
	}
}
