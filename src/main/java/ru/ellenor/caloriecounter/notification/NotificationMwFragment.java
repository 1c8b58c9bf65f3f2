/*
 * Displays one notification received from the server. onCreateView inflates the layout and caches
 * its views. setItem stores the notification and calls the inherited updateData, and
 * updateDataImpl fills the title, the HTML message, an optional picture and an optional action
 * button from it. Because updateDataImpl dereferences the cached views, onCreateView has to run
 * before a notification is set. The action button either opens the notification's URL or shows the
 * purchase screen, and it logs a follow event first.
 */
package ru.ellenor.caloriecounter.notification;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.PurchaseMwFragment;
import ru.ellenor.caloriecounter.R;

/**
 * Фрагмент, показывающий уведомление, полученное с сервера
 */
public class NotificationMwFragment extends BaseMwFragment {
	private View mView;
	private TextView mTitle;
	private ImageView mImage;
	private TextView mMessage;
	private Button mActionButton;
	private View mImageLayout;

	private ServerNotification mNotification;
	
	public NotificationMwFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		mView = View.inflate(getOwner(), R.layout.notification_mw_fragment,
				null);

		((Button) mView.findViewById(R.id.button_ok))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getOwner().popFragment();
					}
				});

		mActionButton = (Button) mView.findViewById(R.id.button_action);
		mTitle = (TextView) mView.findViewById(R.id.title);
		mMessage = (TextView) mView.findViewById(R.id.message);
		mImage = (ImageView) mView.findViewById(R.id.image);
		mImageLayout = mView.findViewById(R.id.imageLayout);

		return (mView);
	}

	@Override
	public String getCaption() {
		return (getOwner().getString(R.string.notifications_caption));
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

	@Override
	protected void updateDataImpl() {
		// Until setItem is called, the views keep the content they were inflated with.
		if (mNotification == null) {
			return;
		}
		
		mTitle.setText(mNotification.getTitle());
		// The message is stored as HTML markup, so it is converted to styled text rather than
		// shown raw.
		mMessage.setText(Html.fromHtml(mNotification.getMessage()));
		
		// Only the in-memory bitmap from setPicture or loadPicture counts here; a saved file that
		// has not been loaded still hides the whole image block.
		if (mNotification.getBitmap() == null) {
			// Отсутствует картинка
			mImageLayout.setVisibility(View.GONE);
		} else {
			// Есть картинка
			mImageLayout.setVisibility(View.VISIBLE);
			mImage.setImageDrawable(new BitmapDrawable(getOwner().getResources(), 
					mNotification.getBitmap()));
		}
		
		if (mNotification.getButtonType() == ServerNotification.BUTTON_NONE) {
			mActionButton.setVisibility(View.GONE);
		} else {
			mActionButton.setVisibility(View.VISIBLE);
			mActionButton.setText(mNotification.getButtonText());
			
			// The listener is replaced on every refresh, so the button always acts on the
			// notification currently set.
			switch (mNotification.getButtonType()) {
			case ServerNotification.BUTTON_URL:
				mActionButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The event is sent while the owner activity is still at hand, because the
						// analytics tracker comes from its application object.
						mNotification.sendEvent(getOwner(), ServerNotification.GAC_EVENT_FOLLOW);

						getOwner().popFragment();
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(mNotification.getUrl()));
						
						getOwner().startActivity(intent);
					}
				});
				
				break;
			case ServerNotification.BUTTON_PURCHASE:
				mActionButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mNotification.sendEvent(getOwner(), ServerNotification.GAC_EVENT_FOLLOW);

						getOwner().popFragment();
						
						// showFragment returns the shown instance, and the cast lets the
						// "Notification" referer be set on that same purchase screen.
						PurchaseMwFragment fragment = (PurchaseMwFragment)getOwner()
								.showFragment(PurchaseMwFragment.class);
						
						fragment.setReferer("Notification");
					}
				});
				
				break;
			}			
		}
	}
	
	/**
	 * Установить уведомление для показа
	 * 
	 * @param notification уведомление
	 */
	public void setItem(ServerNotification notification) {
		mNotification = notification;
		updateData();
	}
}
