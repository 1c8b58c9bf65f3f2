/*
 * Collects the buyer's name, contacts and delivery address for an order, and offers previously
 * saved entries for reuse. Tapping a saved entry copies it into the form through bind, and a long
 * press offers to delete it. The next button reads the form with unbind and validates it. It then
 * saves the entry if it is not stored yet, applies the Moscow minimum-order check and shows
 * PaymentAndDeliveryChooserFragment with the entry. The list is reloaded through update after each
 * add or delete, so adapter positions match the stored entries.
 */
package ru.ellenor.caloriecounter.shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.shop.model.Address;
import ru.ellenor.caloriecounter.shop.model.Order;
import ru.ellenor.caloriecounter.shop.model.UserInfo;
import ru.ellenor.caloriecounter.utils.MutableListAdapter;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.Utils;

public class UserInfoChooserFragment extends BaseMwFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private UserInfoAdapter userInfoAdapter;
    private ListView listView;

    /**
     * Each row shows only the formatted address of its saved entry, not the name or contacts.
     */
    private class UserInfoAdapter extends MutableListAdapter<UserInfo> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView rowView = (TextView) Utils.inflateUsingConvertView(
                    parent.getContext(), convertView,
                    R.layout.user_info_item);
            rowView.setText(Address.formatAddress(parent.getContext(),
                    getObject(position).getAddress()));
            return rowView;
        }

    }

    public UserInfoChooserFragment(MainActivity owner) {
        super(owner);
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.menu_address);
    }

    @Override
    protected View onCreateView() {
        View rootView = LayoutInflater.from(getOwner()).inflate(
                R.layout.userinfo_chooser_activity, null);
        listView = (ListView) rootView.findViewById(R.id.listView);
        View nextButton = rootView.findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new UserInfo is built from the form on each press, and it is stored only when
                // isInDB reports that it is not there yet.
                UserInfo userInfo = unbind();
                if (!validate(userInfo)) {
                    return;
                }
                if (!userInfo.isInDB()) {
                    userInfo.add();
                    update();
                }
                // The Moscow check runs after the entry is saved, so a blocked order still leaves
                // the address stored. For example, a locality of " MOSCOW " that matches the
                // moscow string apart from case and outer spaces, with a total of 1499, shows the
                // warning and stops; a total of 1500, or another city, goes on.
                int total = Order.getOrderTotal();
                // deliveries to Moscow require a minimum order total
                if (userInfo.getAddress().getLocality().trim()
                        .equalsIgnoreCase(getOwner().getString(R.string.moscow))
                        && (total < 1500)) {
                    NotifyDialog dialog = new NotifyDialog(getOwner());
                    dialog.setText(getOwner().getString(
                            R.string.min_order_warning_moscow));
                    dialog.show();
                    return;
                }

                // The fragment returned by showFragment receives the entry only after it has been
                // shown.
                PaymentAndDeliveryChooserFragment next = (PaymentAndDeliveryChooserFragment) getOwner()
                        .showFragment(PaymentAndDeliveryChooserFragment.class);
                next.setUserInfo(userInfo);
            }

        });
        userInfoAdapter = new UserInfoAdapter();
        listView.setAdapter(userInfoAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        update();
        // The latestAddresses header is shown or hidden only here, when the view is created, so it
        // does not change when entries are added or deleted later.
        if (UserInfo.getUserInfos().size() == 0) {
            rootView.findViewById(R.id.latestAddresses).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.latestAddresses).setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    protected void updateDataImpl() {
        clear();
    }

    private void clear() {
        ((EditText) getView().findViewById(R.id.name)).setText("");
        ((EditText) getView().findViewById(R.id.last_name)).setText("");
        ((EditText) getView().findViewById(R.id.email)).setText("");
        ((EditText) getView().findViewById(R.id.phone)).setText("");
        ((EditText) getView().findViewById(R.id.index)).setText("");
        ((EditText) getView().findViewById(R.id.street)).setText("");
        ((EditText) getView().findViewById(R.id.house)).setText("");
        ((EditText) getView().findViewById(R.id.building)).setText("");
        ((EditText) getView().findViewById(R.id.apartment)).setText("");
        ((EditText) getView().findViewById(R.id.city)).setText("");
    }

    /**
     * Every check runs before anything is shown, and each failing check appends its message, so
     * the dialog lists all problems at once. For example, an empty house and a five-digit index
     * give two messages. The method returns true only when no message was collected.
     */
    private boolean validate(UserInfo userInfo) {
        String errors = "";
        errors += validateEmpty(userInfo.getName(), getOwner().getString(
                R.string.name));
        errors += validateEmpty(userInfo.getLastName(),
                getOwner().getString(R.string.last_name));
        errors += validateEmpty(userInfo.getAddress().getStreet(), getOwner()
                .getString(R.string.street));
        errors += validateEmpty(userInfo.getAddress().getHouse(), getOwner()
                .getString(R.string.addr_house));
        errors += validatePostalCode(userInfo.getAddress().getIndex());
        errors += validateEmail(userInfo.getEmail());
        errors += validatePhone(userInfo.getPhone());
        errors += validateEmpty(userInfo.getAddress().getLocality(), getOwner()
                .getString(R.string.city));
        if (!TextUtils.isEmpty(errors)) {
            NotifyDialog dialog = new NotifyDialog(getOwner());
            dialog.setText(errors);
            dialog.show();
        }
        return TextUtils.isEmpty(errors);
    }

    private String validatePhone(String phone) {
        // Requires a leading plus followed by at least 11 digits and nothing else: "+12345678901"
        // passes, while "12345678901" and "+1 234 567 89 01" fail.
        Pattern p = Pattern.compile("^\\+[0-9]{11,}$");
        Matcher matcher = p.matcher(phone);
        if (!matcher.matches()) {
            return getOwner().getString(R.string.error_phone);
        }
        return "";
    }

    private String validateEmail(String email) {
        // Only the presence of "@" is checked, so "a@" passes and an empty string fails.
        if (email.indexOf("@") == -1) {
            return getOwner().getString(R.string.error_email);
        }
        return "";
    }

    private String validatePostalCode(String postalCode) {
        // Exactly six digits: "123456" passes, while "12345" and "1234567" fail.
        Pattern p = Pattern.compile("^[0-9]{6}$");
        Matcher matcher = p.matcher(postalCode);
        if (!matcher.matches()) {
            return getOwner().getString(R.string.error_postal_code);
        }
        return "";
    }

    /**
     * Fills the field's display name into the error_empty_field template; both null and empty
     * values count as missing.
     */
    private String validateEmpty(String value, String name) {
        if (TextUtils.isEmpty(value)) {
            return getOwner().getString(R.string.error_empty_field, name);
        }
        return "";
    }

    /**
     * Copies every form field into a new UserInfo and its Address without trimming, so typed
     * spaces are kept; only the Moscow comparison trims the locality.
     */
    private UserInfo unbind() {
        UserInfo userInfo = new UserInfo();
        userInfo.setName(((EditText) getView().findViewById(R.id.name))
                .getText().toString());
        userInfo.setLastName(((EditText) getView().findViewById(R.id.last_name))
                .getText().toString());
        userInfo.setEmail(((EditText) getView().findViewById(R.id.email))
                .getText().toString());
        userInfo.setPhone(((EditText) getView().findViewById(R.id.phone))
                .getText().toString());
        userInfo.getAddress().setIndex(
                ((EditText) getView().findViewById(R.id.index)).getText()
                        .toString());
        userInfo.getAddress().setStreet(
                ((EditText) getView().findViewById(R.id.street)).getText()
                        .toString());
        userInfo.getAddress().setHouse(
                ((EditText) getView().findViewById(R.id.house)).getText()
                        .toString());
        userInfo.getAddress().setBuilding(
                ((EditText) getView().findViewById(R.id.building)).getText()
                        .toString());
        userInfo.getAddress().setApartment(
                ((EditText) getView().findViewById(R.id.apartment)).getText()
                        .toString());
        userInfo.getAddress().setLocality(
                ((EditText) getView().findViewById(R.id.city)).getText()
                        .toString());
        // The country comes from the device locale's country code, and the default_country string
        // is used when the locale has none.
        String country = getOwner().getResources().getConfiguration().locale
                .getCountry();
        if (country == null || country.equals("")) {
            country = getOwner().getString(R.string.default_country);
        }
        userInfo.getAddress().setCountry(country);
        return userInfo;
    }

    /**
     * Fills the form from a saved entry; the form has no country field, so the entry's country is
     * not shown here.
     */
    private void bind(UserInfo userInfo) {
        ((EditText) getView().findViewById(R.id.name)).setText(userInfo
                .getName());
        ((EditText) getView().findViewById(R.id.last_name))
                .setText(userInfo.getLastName());
        ((EditText) getView().findViewById(R.id.email)).setText(userInfo
                .getEmail());
        ((EditText) getView().findViewById(R.id.phone)).setText(userInfo
                .getPhone());
        ((EditText) getView().findViewById(R.id.index)).setText(userInfo
                .getAddress().getIndex());
        ((EditText) getView().findViewById(R.id.street)).setText(userInfo
                .getAddress().getStreet());
        ((EditText) getView().findViewById(R.id.house)).setText(userInfo
                .getAddress().getHouse());
        ((EditText) getView().findViewById(R.id.building)).setText(userInfo
                .getAddress().getBuilding());
        ((EditText) getView().findViewById(R.id.apartment)).setText(userInfo
                .getAddress().getApartment());
        ((EditText) getView().findViewById(R.id.city)).setText(userInfo
                .getAddress().getLocality());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Selecting an entry only fills the form; what gets submitted is rebuilt by unbind when
        // next is pressed, including any edits made afterwards.
        UserInfo userInfo = userInfoAdapter.getObject(position);
        bind(userInfo);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   final int position, long id) {
        // The dialog has a single delete item, so the which argument is not checked.
        new AlertDialog.Builder(getOwner()).setItems(
                new String[] { getOwner().getString(R.string.button_delete) },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position captured at the long press is resolved when delete is
                        // chosen, and update then reloads the list from storage.
                        UserInfo userInfo = userInfoAdapter.getObject(position);
                        userInfo.delete();
                        update();
                    }
                }).create().show();
        // Returning true marks the long press as consumed.
        return true;
    }

    private void update() {
        // Replaces the adapter contents with the currently stored entries.
        userInfoAdapter.setObjects(UserInfo.getUserInfos());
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
