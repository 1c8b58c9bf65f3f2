/*
 * Final checkout step: it builds an Order from the chosen user info, delivery and payment plus the
 * basket's current items, shows it in an OrderCardView, and sends it when the user confirms.
 * setData looks up views through getView(), so it must run after the view exists. Sending runs in
 * DataLoader, a ProgressedAsyncTask. If the primary send fails, the task returns null and
 * onAfterExecute shows a dialog offering settings, retry or cancel. On success, the task calls
 * order.add(), the basket is cleared, a notice is shown and the shop reopens.
 */
package ru.ellenor.caloriecounter.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.basket.BasketService;
import ru.ellenor.caloriecounter.shop.model.Delivery;
import ru.ellenor.caloriecounter.shop.model.Order;
import ru.ellenor.caloriecounter.shop.model.PaySystem;
import ru.ellenor.caloriecounter.shop.model.UserInfo;
import ru.ellenor.caloriecounter.shop.transport.OrderSender;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.ProgressedAsyncTask;

public class OrderConfirmFragment extends BaseMwFragment {
	private BasketService basketService = WeightApp.getInstance().getBasketService();
	private UserInfo userInfo;
	private Delivery delivery;
	private PaySystem paySystem;

	public OrderConfirmFragment(final MainActivity owner) {
		super(owner);
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.menu_confirm);
	}

	@Override
	protected View onCreateView() {
		LayoutInflater inflater = LayoutInflater.from(getOwner());
		View result = inflater.inflate(R.layout.confirm_order_layout, null);
		return result;
	}

	public void setData(UserInfo userInfo, Delivery delivery, PaySystem paySystem) {
		// The order is built once here and captured by the confirm listener, so every confirm and
		// every retry sends this same object.
		Order order = new Order(userInfo, delivery, paySystem, basketService.getBasketItems());
		getView().findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleConfirm(order);
			}
		});
		OrderCardView orderView = (OrderCardView) getView().findViewById(R.id.orderCardView);
		orderView.setOrder(order);

	}

	private void handleConfirm(Order order) {
		DataLoader dataLoader = new DataLoader(getOwner(), order);
		dataLoader.execute(new Object[0]);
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
	

	private class DataLoader extends ProgressedAsyncTask {
		private Order order;

		public DataLoader(final Context context, Order order) {
			super(context);
			this.order = order;
		}

		@Override
		protected Object executeInBackground(final Object[] args) throws Exception {
			// A new sender is created for each attempt, including retries.
			OrderSender orderSender = new OrderSender();
			try {
				orderSender.sendOrder(order);
			} catch (Exception e) {
				// a null result is reported to the user in onAfterExecute
				return null;
			}
			// The second send is best effort: its failure is only logged, and the order is still
			// treated as sent.
			try {
				orderSender.sendOrderDuble(order);
			} catch (Exception e) {
				Log.w("OrderConfirmFragment", "Cannot send order to double server", e);
			}
			// Runs only after the primary send succeeded, whatever happened with the second send.
			order.add();
			return order;
		}

		@Override
		protected void onAfterExecute(final Object data) {
			if (data != null) {
				// The basket is cleared only on success, so after a failure or a cancel the items
				// stay for a later attempt.
				basketService.clear();
				NotifyDialog notify = new NotifyDialog(getOwner());
				notify.setText(getOwner().getString(R.string.order_sent));
				notify.show();
				getOwner().showFragment(ShopMwFragment.class);
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());
				builder.setTitle(getOwner().getString(R.string.no_internet));
				builder.setMessage(getOwner().getString(R.string.order_failed));
				// Not cancelable, so the dialog can only be closed through one of its three
				// buttons.
				builder.setCancelable(false);
				builder.setPositiveButton(getOwner().getString(R.string.internet_settings),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// A new dialog is shown from the same builder before wireless
								// settings open, so the choice is still waiting when the user
								// comes back.
								builder.show();
								getOwner().startActivity(new Intent(
										android.provider.Settings.ACTION_WIRELESS_SETTINGS));
							}
						});
				builder.setNeutralButton(getOwner().getString(R.string.retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// The Handler is bound to the current thread's looper, so the new
								// DataLoader for the same order starts from the message queue
								// after this click callback returns.
								new Handler() {
									@Override
									public void handleMessage(Message msg) {
										DataLoader dataLoader = new DataLoader(getOwner(), order);
										dataLoader.execute(new Object[0]);
									}
								}.sendMessage(new Message());
							}
						});
				builder.setNegativeButton(getOwner().getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Cancel keeps the basket, shows a reminder and returns to the
								// shop.
								NotifyDialog notify = new NotifyDialog(getOwner());
								notify.setText(getOwner().getString(R.string.order_reminder));
								notify.show();
								getOwner().showFragment(ShopMwFragment.class);
							}
						});
				builder.show();
			}
		}
	}
}
