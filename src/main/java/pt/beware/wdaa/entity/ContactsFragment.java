/*
 * Shows the current entity's contacts, except booking mail, in a scrolling list. Social and review
 * contacts form a horizontal row of round icons in a footer; all others are list rows with an icon
 * and text that open their link when tapped. An embedded map footer follows, and in the detail
 * activity a booking button is added last when an accommodation request exists. Outside that
 * activity, once laid out, the map footer grows so the last footer reaches the bottom of the
 * visible area. The fragment is registered on the default event bus from view creation to view
 * destruction, and a scroll event returns the list to the top.
 */
package pt.beware.wdaa.entity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UrlUtils;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.NavBarActivity;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ResizableMySightMapFragment;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.content.ContentDetailFragment;
import pt.beware.wdaa.content.EntityDetailActivity;
import pt.beware.wdaa.entity.EntityActivity.SetScrollListenerEvent;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.Entity.Contact;
import pt.beware.wdaa.services.Entity.Contact.Type;
import pt.beware.wdaa.services.Entity.EntityRequest;
import pt.beware.wdaa.util.SpacingItemDecoration;
import pt.beware.wdaa.util.Utils;

public class ContactsFragment extends BaseFragment {

	/**
	 * Used both to select and to reject, so each contact lands in exactly one of the footer row or
	 * the list rows.
	 */
	public static final Predicate<Contact> PREDICATE_FOOTER_CONTACTS = new Predicate<Contact>() {
		@Override public boolean evaluate(final Contact contact) {return contact.getType() == Type.Social || contact.getType() == Type.Review;}
	};
	private LayoutInflater inflater;
	private EventBus mBus;

	private ObservableListView list;
	private FrameLayout mapView;
	private Button bookBtn;
	/**
	 * Resolved once when the fragment object is constructed and passed to both adapters.
	 */
	private final int tintColor = BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT);

	public ContactsFragment() {super();}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.inflater = inflater;
		mBus = EventBus.getDefault();
		// Needed for onEventMainThread to receive scroll events; the matching unregister is in
		// onDestroyView.
		mBus.register(this);

		Log.i(TAG, "Loading Contacts");

		return inflater.inflate(R.layout.fragment_contacts, container, false);
	}

	@Override public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		list = (ObservableListView) view.findViewById(R.id.scrollview);

		addHeaderIfNeeded(list, (ViewGroup) view.findViewById(R.id.root));

		final List<Contact> contacts = getContacts();

		final List<Contact> socialContacts = getFooterContacts(contacts);
		// Skipped when empty so no blank 100dp strip appears; added before the map, so it is the
		// first footer.
		if (!socialContacts.isEmpty()) list.addFooterView(makeSocialFooter(socialContacts));

		// The list rows get only the contacts the predicate rejects, so social and review links
		// appear only as footer icons.
		final ContactsAdapter adapter = new ContactsAdapter(getActivity(), getNonFooterContacts(contacts), tintColor);
		list.setAdapter(adapter);

		mapView = makeMapView();
		list.addFooterView(mapView);

		// Footer order is social row, map, then booking button, and adjustFooterViews measures
		// against whichever of the last two is at the bottom.
		if (getActivity() instanceof EntityDetailActivity) {
			final EntityRequest accommodationRequest = RequestFormActivity.getAccommodationRequest();
			if (accommodationRequest != null) {
				bookBtn = new Button(getActivity());
				new BookingUiHelper(getActivity()).initBookingButtonRect(bookBtn, accommodationRequest);
				list.addFooterView(bookBtn);
			}
		} else {
			// Deferred until layout, since adjustFooterViews relies on measured heights that are
			// zero before the first pass.
			CodeUtils.runOnceOnLayoutChange(list, new CodeUtils.RunnableWithView<ObservableListView>() {
				@Override public void run(final ObservableListView view) {adjustFooterViews();}
			});

		}
	}

	@Override public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Reruns the adjustment each time the fragment becomes visible; the activity check skips a
		// fragment that is not attached.
		if (isVisibleToUser && getActivity() != null) adjustFooterViews();
	}

	/**
	 * Pads the map so the footers fill the visible area. It climbs from the list to the first
	 * ancestor whose measured height fits the display and uses that height, less 100dp in the
	 * detail activity. On a later layout it finds the bottom of the last footer and adds the gap.
	 * Example: height 1800 and map bottom at 1500 give space 300, so the map gets 300 top padding
	 * and 300 more height.
	 */
	private void adjustFooterViews() {
		final int displayHeight = getResources().getDisplayMetrics().heightPixels;

		View rootScrollView = list;
		// If the list itself fits the display, its own height is used and no ancestor is visited.
		while (rootScrollView.getMeasuredHeight() > displayHeight) {
			rootScrollView = (View) rootScrollView.getParent();
		}

		final int i = getActivity() instanceof EntityDetailActivity ? ImageUtils.dp2px(100) : 0; // TODO: hardcoded value

		final int height = rootScrollView.getMeasuredHeight() - i;
		CodeUtils.runOnLayoutChange(list, new CodeUtils.CallableWithView<View>() {
			@Override public boolean run(final View ignored) {
				final int viewY;
				if (bookBtn != null) {
					// Returns false while the button is still detached, because its position is
					// not meaningful until it is attached.
					if (bookBtn.getParent() == null) return false;
					viewY = (int) (bookBtn.getY() + bookBtn.getHeight());
				} else {
					viewY = (int) (mapView.getY() + mapView.getHeight());
				}
				// getY is relative to the list, so this is the unused space below the last footer
				// in the list's own coordinates.
				final int space = height - viewY;
				if (space > 0) {
					ViewUtils.setPaddingRelative(mapView, 0, space, 0, 0);
					// Height grows by the same amount as the top padding, so the map content keeps
					// its size and is only pushed down.
					mapView.getLayoutParams().height += space;
					mapView.requestLayout();
				}
				return true;
			}
		});
	}

	@NonNull
	private FrameLayout makeMapView() {
		final FrameLayout mapView = new FrameLayout(getActivity());
		mapView.setId(R.id.mapContainer);
		// List params because the container becomes a list footer; height is display width times
		// the map aspect ratio.
		mapView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (ResourceUtils.displayWidth() * ContentDetailFragment.MAP_ASPECT_RATIO)));

		final ResizableMySightMapFragment mapFragment = new ResizableMySightMapFragment();
		mapFragment.setRCMapOptions(EntityDetailActivity.getHotelMapOptions(null));

		// commit only schedules the transaction, so the container with this id is in the list by
		// the time the map is attached.
		getChildFragmentManager().beginTransaction().add(R.id.mapContainer, mapFragment, "map").commit();

		if (getActivity() instanceof NavBarActivity) mapFragment.setNavBar(((NavBarActivity) getActivity()).getNavBar());

		return mapView;
	}

	/**
	 * Builds a 100dp frame holding a 60dp-tall horizontal RecyclerView of icons, with spacing
	 * chosen so about five and a half icons fit across the screen.
	 */
	private View makeSocialFooter(final List<Contact> contacts) {
		final FrameLayout minHeight = new FrameLayout(getActivity());
		final RecyclerView socialFooter = (RecyclerView) inflater.inflate(R.layout.recycler_view, minHeight, false);
		socialFooter.setAdapter(new SocialContactsAdapter(contacts, tintColor));
		socialFooter.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		socialFooter.setClipToPadding(false);
		socialFooter.setPadding(ImageUtils.dp2px(16), 0, ImageUtils.dp2px(16), 0);

		// Example: 1080px screen at density 3 gives 48px padding and 1032px; 1032 / 5.4 = 191px
		// per slot, minus the 150px icon, leaves 41px spacing, above the 15px minimum, so 5.4 is
		// kept.
		final int widthPixels = getResources().getDisplayMetrics().widthPixels - socialFooter.getPaddingLeft();
		int width = (int) (widthPixels / 5.4f);
		int spacing = width - SocialContactsAdapter.ImageViewHolder.WIDTH;
		// On narrow screens, where the gap would drop below 5dp or go negative, slots widen to
		// about 4.4 per screen.
		if (spacing < ImageUtils.dp2px(5)) {
			width = (int) (widthPixels / 4.4f);
			spacing = width - SocialContactsAdapter.ImageViewHolder.WIDTH;
		}
		socialFooter.addItemDecoration(new SpacingItemDecoration(spacing, 0));

		Utils.centerViewGroupContentsIfPossible(socialFooter);

		// The 60dp row is centred vertically in the 100dp footer, leaving a margin above and
		// below.
		minHeight.addView(socialFooter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dp2px(60), Gravity.CENTER));
		minHeight.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dp2px(100)));

		return minHeight;
	}

	public ObservableListView getList() {return list;}

	@Override public void onDestroyView() {
		mBus.unregister(this);
		super.onDestroyView();
	}

	/**
	 * Reads the entity singleton each time it is called and drops booking mail contacts, which
	 * this screen never shows.
	 */
	public static List<Contact> getContacts() {
		final java.util.Collection<Contact> contacts = Entity.getEntity().getContacts();
		return ListUtils.select(contacts, new Predicate<Contact>() {
			@Override public boolean evaluate(final Contact object) {return Type.BookingMail != object.getType();}
		});
	}

	public static List<Entity.Contact> getFooterContacts(final List<Contact> contacts) {
		return ListUtils.select(contacts, PREDICATE_FOOTER_CONTACTS);
	}

	public static List<Contact> getNonFooterContacts(final List<Contact> contacts) {
		return ListUtils.selectRejected(contacts, PREDICATE_FOOTER_CONTACTS);
	}

	/**
	 * The MainThread suffix makes the event bus deliver this on the UI thread, where scrolling is
	 * allowed.
	 */
	public void onEventMainThread(final SetScrollListenerEvent e) {
		list.smoothScrollToPosition(0);
	}

	/**
	 * Binds each social or review contact to a round tinted icon that opens the contact's URL.
	 */
	private static class SocialContactsAdapter extends RecyclerView.Adapter<SocialContactsAdapter.ImageViewHolder> {
		private List<Contact> contacts;
		private final int tintColor;

		SocialContactsAdapter(final List<Contact> contacts, final int tintColor) {
			this.contacts = contacts;
			this.tintColor = tintColor;
		}

		@Override public ImageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new ImageViewHolder(new ImageView(parent.getContext()), tintColor);
		}

		@Override public void onBindViewHolder(final ImageViewHolder holder, final int position) {
			final Contact contact = contacts.get(position);
			// Prefers a packaged icon named after the lowercased ref code and falls back to the
			// contact's multimedia URL.
			String contactIcon = contact.getRefCode().toLowerCase() + ".png";
			if (UIL.existsOnPackage(contactIcon)) {
				contactIcon = UIL.getUri(contactIcon);
			} else contactIcon = contact.getMultimedia();
			UIL.displayIconTinted(contactIcon, holder.getImageView(), BaseApp.theme().colorOverColorOverWhite());
			holder.getImageView().setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					UrlUtils.tryAll(v.getContext(), contact.getURL());
				}
			});
		}

		@Override public int getItemCount() {return contacts.size();}

		static class ImageViewHolder extends RecyclerView.ViewHolder {
			/**
			 * The 50dp square with 12dp padding on each side leaves 26dp for the icon inside the
			 * oval background.
			 */
			public static final int WIDTH = ImageUtils.dp2px(50);

			ImageViewHolder(final ImageView view, final int tintColor) {
				super(view);
				ViewUtils.setPadding(ImageUtils.dp2px(12), view);
				view.setLayoutParams(new RecyclerView.LayoutParams(WIDTH, WIDTH));
				view.setBackground(ImageUtils.getOvalDrawable(tintColor));
			}

			public ImageView getImageView() { return (ImageView) itemView; }
		}
	}

	/**
	 * Inner class so click handlers can use the fragment's activity; rows reuse recycled views
	 * through a ContactHolder tag.
	 */
	class ContactsAdapter extends CFArrayAdapter<Contact> {

		private int tintColor;

		ContactsAdapter(final Context context, final List<Contact> objects, final int tintColor) {
			super(context, objects);
			this.tintColor = tintColor;
		}

		@Override @Nullable
		@SuppressWarnings("ConstantConditions")
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			ContactHolder holder;
			ViewGroup view = null;

			// New rows force the icon to 20dp and save the layout's original gravities so recycled
			// rows can restore them.
			if (convertView == null) {
				view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.contact_item, parent, false);
				holder = new ContactHolder();
				holder.icon = (ImageView) view.findViewById(R.id.imagekey);
				holder.description = (TextView) view.findViewById(R.id.value);

				ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
				int px = ImageUtils.dp2px(20);
				layoutParams.width = px;
				layoutParams.height = px;
				holder.iconGravity = ((LinearLayout.LayoutParams) layoutParams).gravity;
				holder.descriptionGravity = ((LinearLayout.LayoutParams) holder.description.getLayoutParams()).gravity;

				BaseApp.theme().setupBodyWithLinks(holder.description, null);
				view.setTag(holder);
			} else {
				view = (ViewGroup) convertView;
				holder = (ContactHolder) view.getTag();
			}

			final Contact contact = getItem(position);
			String multimedia = contact.getMultimedia();
			setImage(holder, multimedia, contact.getType());
			holder.description.setText(contact.getContact());
			tryBackgroundUnfurl(contact, holder.description);
			// Web links show as a single ellipsized line centred vertically; the else branch
			// undoes this, as a recycled view may still carry it.
			if (StringUtils.startsWith(contact.getURL(), "http")) {
				holder.description.setSingleLine();
				holder.description.setEllipsize(TextUtils.TruncateAt.END);
				((LinearLayout.LayoutParams) holder.icon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
				((LinearLayout.LayoutParams) holder.description.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
			} else {
				holder.description.setSingleLine(false);
				holder.description.setEllipsize(null);
				((LinearLayout.LayoutParams) holder.icon.getLayoutParams()).gravity = holder.iconGravity;
				((LinearLayout.LayoutParams) holder.description.getLayoutParams()).gravity = holder.descriptionGravity;
			}

			if (BaseApp.useCustomTypeFaceOnBody())  TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, holder.description);

			final String url = contact.getURL();
			// The listener is cleared when there is no URL, otherwise a recycled row would keep
			// the previous contact's click action.
			if (url != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(final View v) {
						// An unfurlable URL is resolved first and the resolved address is opened;
						// other URLs are opened directly.
						if (UrlUtils.canUnfurl(url)) {
							UrlUtils.unfurlTask(url, true).continueWith(new Continuation<String, Object>() {
								@Nullable @Override public Object then(final Task<String> task) throws Exception {
									UrlUtils.tryAll(getActivity(), task.getResult());
									return null;
								}
							});
						} else {
							UrlUtils.tryAll(getActivity(), url);
						}
					}
				});
			} else {
				view.setOnClickListener(null);
			}
			return view;
		}

		/**
		 * Replaces the text with a simplified resolved URL in the background. The text view is
		 * tagged with its URL, so a result that arrives after the view has been recycled for
		 * another contact no longer matches the tag and is dropped.
		 */
		protected void tryBackgroundUnfurl(final Contact contact, final TextView childT) {
			final String url = contact.getURL();
			childT.setTag(url);
			if (UrlUtils.canUnfurl(url)) {
				UrlUtils.unfurlTask(url, true).continueWith(new Continuation<String, Void>() {
					@Override public Void then(final Task<String> task) throws Exception {
						if (url.equals(childT.getTag())) childT.setText(UrlUtils.simplifyUrlForDisplay(task.getResult()));
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
			}
		}

		private void setImage(ContactHolder holder, final String url, final Type type) {
			boolean simpleImage = !type.equals(Type.Social) && !type.equals(Type.Review); // tint only contacts that are neither social nor review.
			UIL.displayTintedIconDependingOnSDK(url, holder.icon, simpleImage ? tintColor : 0);
		}

		class ContactHolder {
			ImageView icon;
			TextView description;
			int iconGravity;
			int descriptionGravity;

			private boolean shouldPaint;

			public void setShouldPaint(final boolean shouldPaint) {
				this.shouldPaint = shouldPaint;
			}
		}
	}

}
