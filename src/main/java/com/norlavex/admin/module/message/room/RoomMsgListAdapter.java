/*
 * Binds a chat room's messages to list rows. Each row takes the sent or received layout by
 * comparing the sender id with the signed-in account, and a text, image or product body chosen
 * from the content's tag through RoomMsgParser. Avatars and image thumbnails load asynchronously
 * into imagePool, and bufferPool marks keys already requested so that rows bound in the meantime
 * do not start the same load again. Tapping a row opens the full image or a product snapshot, and
 * a long press opens a popup to view, copy or delete the message. Incoming batches and single
 * messages are merged into the shared list and sorted by id, skipping any id recorded by
 * insertSelf.
 */
package com.norlavex.admin.module.message.room;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorix.alib.ui.customize.JToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.MessageEntity;
import com.norlavex.admin.module.product.details.TourDetailsActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.system.activity.FullImageActivity;
import com.norlavex.admin.system.library.actionbar.ActionItem;
import com.norlavex.admin.system.library.actionbar.QuickAction;
import com.norlavex.admin.system.library.view.RoundAngleImageView;
import com.norlavex.admin.system.tool.Tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RoomMsgListAdapter extends BaseAdapter {
	
	private LayoutInflater create_inflate;
	private RoomActivity ct;
	private TTAdminAccount account;
	private List<MessageEntity> messages;
	/**
	 * Ids of messages added through insertSelf. Both insert methods skip a message whose id is in
	 * this list, and nothing here ever removes an entry.
	 */
	private List<Integer> justSentMessages;
	/**
	 * Database handle opened for the signed-in account's id; only the popup's delete action uses
	 * it.
	 */
	private PrivateDbHandler db;
	
	/**
	 * Action ids for the long-press popup items, matched again in the popup's click listener.
	 */
	private static final int ID_VIEW   = 1;
	private static final int ID_COPY   = 2;
	private static final int ID_DELETE = 3;
	private QuickAction quickAction;
	
	/**
	 * Gates only new image-message thumbnail loads; avatar loads ignore it. It starts true and is
	 * changed by enableAsyncTask and disableAsyncTask.
	 */
	private boolean asyncTaskFlag = true;
	/**
	 * Avatars and message images share this map, keyed by avatar key or image name. Entries are
	 * added but never removed here.
	 */
	private Map<String, Bitmap> imagePool = new HashMap<String, Bitmap>();
	/**
	 * Keys whose load has already been started; a failed or cancelled load removes its key, so the
	 * next bind retries it.
	 */
	private Map<String, Boolean> bufferPool = new HashMap<String, Boolean>();
	
	/**
	 * Body kinds returned by getMsgType. They are separate from the layout types, which are what
	 * getItemViewType reports to the list.
	 */
	public static final int TYPE_TEXT    = 0;
	public static final int TYPE_IMAGE   = 1;
	public static final int TYPE_PRODUCT = 2;
	
	/**
	 * Layout types from getItemViewType. LAYOUT_COUNT must equal the number of them, because the
	 * list recycles rows within each type.
	 */
	public static final int LAYOUT_SEND = 0;
	public static final int LAYOUT_RECEIVE = 1;
	public static final int LAYOUT_COUNT = 2;
	
	public RoomMsgListAdapter(RoomActivity context, List<MessageEntity> msgs) {
		create_inflate = LayoutInflater.from(context);
		this.ct = context;
		// The caller's list is stored as is, so inserts and deletes made here change the caller's
		// list too.
		this.messages = msgs;
		this.account = TTAdminAccount.getInstance(context);
		this.justSentMessages = new ArrayList<Integer>();
		this.db = new PrivateDbHandler(this.account.getID());
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the message at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		int id;
		if (this.messages != null && position < this.messages.size()) {
			MessageEntity entity = this.messages.get(position);
			// A message whose sender id matches the signed-in account's id uses the sent layout;
			// every other message uses the received layout.
			if(entity.sender.id == this.account.getID()) {
			    // sent mode;
				id = LAYOUT_SEND;
			} else {
			    id = LAYOUT_RECEIVE;
			}
		} else {
			// An out-of-range position, or a null list, falls back to BaseAdapter's default type.
			id = super.getItemViewType(position);
		}
		return id;
	}
	
	public int getMsgType(int position) {
		int type;
		if (this.messages != null && position < this.messages.size()) {
			MessageEntity entity = this.messages.get(position);
			// The checks run in order: a self-type payload wins over an image name, and content
			// with neither is text. For example, '[tt_image:a.jpg:]' gives an empty self-type and
			// the image name 'a.jpg', so the result is TYPE_IMAGE.
			String selfType = RoomMsgParser.parseSelfTypeMsg(entity.content);
			String imgName  = RoomMsgParser.parseImageMsg(entity.content);
			if (selfType.length() > 0) {
				type = TYPE_PRODUCT;
			} else if (imgName.length() > 0) {
				type = TYPE_IMAGE;
			} else {
			    type = TYPE_TEXT;
			}
		} else {
			type = super.getItemViewType(position);
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return LAYOUT_COUNT;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final MessageEntity msg = this.messages.get(position);
		// The layout type picks which row layout to inflate. A recycled convertView always comes
		// from the same type, because getViewTypeCount reports both types.
		switch (getItemViewType(position)) {
			case LAYOUT_SEND: {
				if (convertView == null) {
					holder = new ViewHolder();  
					convertView = create_inflate.inflate(R.layout.li_message_s, null);
					holder.container = (LinearLayout) convertView.findViewById(R.id.message_s_listitem_container);
					holder.content = (LinearLayout) convertView.findViewById(R.id.message_s_listitem_content);
					holder.photo = (ImageView) convertView.findViewById(R.id.message_s_listitem_photo);
					holder.nickname = (TextView) convertView.findViewById(R.id.message_s_listitem_nickname);
					holder.time = (TextView) convertView.findViewById(R.id.message_s_listitem_time);
					holder.contentText = (TextView) convertView.findViewById(R.id.msgitem_text_content);
					holder.contentImage = (ImageView) convertView.findViewById(R.id.msgitem_image_pic);
					holder.contentProductContainer = (FrameLayout) convertView.findViewById(R.id.msgitem_product_container);
					holder.contentProductImage = (RoundAngleImageView) convertView.findViewById(R.id.msgitem_product_image);
					holder.contentProductTitle = (TextView) convertView.findViewById(R.id.msgitem_product_title);
					holder.contentProductDesc = (TextView) convertView.findViewById(R.id.msgitem_product_desc);
					// Sent rows hide the nickname view; received rows keep it visible.
					holder.nickname.setVisibility(View.GONE);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
					holder.contentText = (TextView)convertView.findViewById(R.id.msgitem_text_content);
				}
				break;
			}
			case LAYOUT_RECEIVE: {
			    if (convertView == null) {
				    holder = new ViewHolder();  
				    convertView = create_inflate.inflate(R.layout.li_message_r, null);
				    holder.container = (LinearLayout) convertView.findViewById(R.id.message_r_listitem_container);
				    holder.content = (LinearLayout) convertView.findViewById(R.id.message_r_listitem_content);
				    holder.photo = (ImageView) convertView.findViewById(R.id.message_r_listitem_photo);
				    holder.nickname = (TextView) convertView.findViewById(R.id.message_r_listitem_nickname);
				    holder.time = (TextView) convertView.findViewById(R.id.message_r_listitem_time);
				    holder.contentText = (TextView) convertView.findViewById(R.id.msgitem_text_content);
				    holder.contentImage = (ImageView) convertView.findViewById(R.id.msgitem_image_pic);
				    holder.contentProductContainer = (FrameLayout) convertView.findViewById(R.id.msgitem_product_container);
				    holder.contentProductImage = (RoundAngleImageView) convertView.findViewById(R.id.msgitem_product_image);
				    holder.contentProductTitle = (TextView) convertView.findViewById(R.id.msgitem_product_title);
				    holder.contentProductDesc = (TextView) convertView.findViewById(R.id.msgitem_product_desc);
				    convertView.setTag(holder);
			    } else {
			    	holder = (ViewHolder)convertView.getTag();
			    	holder.contentText = (TextView)convertView.findViewById(R.id.msgitem_text_content);
			    }
			    break;
			}
		}
		
		// ------------------------------------------------------------------------
		// initiate elements values
		// ------------------------------------------------------------------------
		
		holder.nickname.setText(msg.sender.topic);
		// The time is shown as a relative label produced by parseSentDate.
		holder.time.setText(RoomMsgParser.parseSentDate(ct, msg.time));
		final String imageKey = msg.sender.image;
		// An empty avatar key shows the default picture and starts no load.
		if (imageKey.length() <= 0) {
			holder.photo.setImageResource(R.mipmap.default_user);
		} else {
			// The first row to need an avatar starts the load; it and later rows with the same key
			// show the default picture until the pool is filled.
			if (imagePool.containsKey(imageKey)) {
				holder.photo.setImageBitmap(imagePool.get(imageKey));
			} else if (!bufferPool.containsKey(imageKey)) {
				// The key is marked before the load starts, so rows bound while it is running take
				// the last branch instead of starting another load.
				bufferPool.put(imageKey, true);
				holder.photo.setImageResource(R.mipmap.default_user);
				String url = HttpRequestHelper.genImageThumbURL(this.ct, imageKey);
				ImageLoader.getInstance().displayImage(url, holder.photo, new SimpleImageLoadingListener() {
				    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					    // Filling the pool and redrawing every row lets the other rows waiting on
					    // this key show the bitmap.
					    imagePool.put(imageKey, loadedImage);
					    notifyDataSetChanged();
                    }

				    @Override
				    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					    bufferPool.remove(imageKey);
				    }

				    @Override
				    public void onLoadingCancelled(String imageUri, View view) {
					    bufferPool.remove(imageKey);
				    }
				});
		    } else {
				holder.photo.setImageResource(R.mipmap.default_user);
			}
		}
		
		switch (getMsgType(position)) {
			case TYPE_TEXT: {
				holder.contentText.setVisibility(View.VISIBLE);
				holder.contentImage.setVisibility(View.GONE);
				holder.contentProductContainer.setVisibility(View.GONE);
				// Emoji codes in the text become inline images sized to the text view's line
				// height.
				holder.contentText.setText(RoomMsgParser.parseEmojiinMsg(this.ct, msg.content, holder.contentText.getLineHeight()));
				break;
			}
			case TYPE_IMAGE: {
				holder.contentText.setVisibility(View.GONE);
				holder.contentImage.setVisibility(View.VISIBLE); 
				holder.contentProductContainer.setVisibility(View.GONE); 
				final String pic = RoomMsgParser.parseImageMsg(msg.content);
				// Message images use the same pool as avatars, keyed by image name.
				if (imagePool.containsKey(pic)) {
					holder.contentImage.setImageBitmap(imagePool.get(pic));
				} else {
					// When lazy loading is off, or this name is already loading, the row shows the
					// default image instead.
					if (asyncTaskFlag && !bufferPool.containsKey(pic)) {
						bufferPool.put(pic, true);
						String url = HttpRequestHelper.genImageThumbURL(this.ct, pic);
						ImageLoader.getInstance().displayImage(url, holder.contentImage, new SimpleImageLoadingListener () {
						    @Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						    	// A bitmap wider than 300 pixels is stored after
						    	// Tool.getResizedBitmap(loadedImage, 200). No redraw follows, so
						    	// other rows waiting on this name pick up the bitmap at their next
						    	// bind.
						    	imagePool.put(pic, loadedImage.getWidth() > 300 ? Tool.getResizedBitmap(loadedImage, 200) : loadedImage);
						    }

						    @Override
						    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						    	bufferPool.remove(pic);
						    }

						    @Override
						    public void onLoadingCancelled(String imageUri, View view) {
						    	bufferPool.remove(pic);
						    }
						});
					} else {
						holder.contentImage.setImageResource(R.mipmap.app_image_default);
					}
				}
				break;
			}
			case TYPE_PRODUCT: {
				holder.contentText.setVisibility(View.GONE);
				holder.contentImage.setVisibility(View.GONE);
				holder.contentProductContainer.setVisibility(View.VISIBLE);
				// The JSON comes from the content between the self-type prefix and the trailing
				// ':]'.
				String parsedProduct = RoomMsgParser.parseSelfTypeMsg(msg.content);
				try {
					// expects {"content": {"product": {"name": ...}, "snapshot": {"c_time": ...}}}
					JSONParser parser = new JSONParser();
					JSONObject obj = (JSONObject)parser.parse(parsedProduct);
					JSONObject body = (JSONObject)obj.get("content");
					JSONObject product = (JSONObject)body.get("product");
					JSONObject snapshot = (JSONObject)body.get("snapshot");
					holder.contentProductTitle.setText(product.get("name").toString());
					holder.contentProductDesc.setText(snapshot.get("c_time").toString());
				} catch (Exception e) {
					// A product payload missing any expected field leaves the card's text empty.
					holder.contentProductTitle.setText("");
					holder.contentProductDesc.setText("");
				}
				break;
			}
		}
		
		// ------------------------------------------------------------------------
		// set Elements event listeners
		// ------------------------------------------------------------------------
		
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At click time the type is recomputed from the captured position, while the
				// content comes from the captured msg.
				switch (getMsgType(position)) {
					case TYPE_IMAGE: {
						String pic = RoomMsgParser.parseImageMsg(msg.content);
						// A tap opens the full-size image URL, not the thumbnail shown in the row.
						String url = HttpRequestHelper.genImageURL(ct, pic);
						Intent intent = new Intent(ct, FullImageActivity.class);
						intent.putExtra("image_url", url);
						ct.startActivity(intent);
						break;
					}
					case TYPE_PRODUCT: {
						try {
							String parsedProduct = RoomMsgParser.parseSelfTypeMsg(msg.content);
							JSONParser parser = new JSONParser();
							JSONObject obj = (JSONObject)parser.parse(parsedProduct);
							JSONObject body = (JSONObject)obj.get("content");
							JSONObject product = (JSONObject)body.get("product");
							JSONObject snapshot = (JSONObject)body.get("snapshot");
							Intent intent = new Intent(ct, TourDetailsActivity.class);
							// The snapshot id must parse as an int. A missing field or bad number
							// is caught and printed, and the tap then opens nothing.
							intent.putExtra("snapshot_id", Integer.parseInt(snapshot.get("id").toString()));
							intent.putExtra("snapshot_action", product.get("name").toString() + " " + snapshot.get("c_time").toString());
							// The activity starts for a result with
							// RoomActivity.CHANNEL_VIEW_SNAPSHOT, so the room activity receives
							// what the details screen returns.
							ct.startActivityForResult(intent, RoomActivity.CHANNEL_VIEW_SNAPSHOT);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					default:
						break;
				}
			}
		});
		holder.container.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Content that yields an image name gets the 'image' popup, which adds the View
				// item. Everything else gets 'text', including product messages, whose content
				// does not start with the image prefix.
				String pic = RoomMsgParser.parseImageMsg(msg.content);
				if (pic.length() > 0) {
					initiateQuickActionBar(v, position, "image");
				} else {
					initiateQuickActionBar(v, position, "text");
				}
				// The long press is consumed, so no click follows it.
				return true;
			}
		});
		
		return convertView;
	}
	
	/***
	 * Popting message actional bar
	 */
	private void initiateQuickActionBar(View v, final int position, final String type) {
		final MessageEntity message = messages.get(position);
		// Kept in a field, so each long press replaces the previous popup reference.
		quickAction = new QuickAction(this.ct, 0);
		
		// Only non-text popups get the View item; Copy and Delete are always offered.
		if (!type.equals("text")) quickAction.addActionItem(new ActionItem(ID_VIEW, this.ct.getString(R.string.message_room_actionbar_view)));
		quickAction.addActionItem(new ActionItem(ID_COPY, this.ct.getString(R.string.message_room_actionbar_copy)));
		quickAction.addActionItem(new ActionItem(ID_DELETE, this.ct.getString(R.string.message_room_actionbar_delete)));
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == ID_VIEW) {
	    			// message is the one at position when the popup was built, even if the list changed since.
	    			String pic = RoomMsgParser.parseImageMsg(message.content);
	    			if (pic.length() > 0) {
	    			    String url = HttpRequestHelper.genImageURL(ct, pic);
		    			Intent intent = new Intent(ct, FullImageActivity.class);
		    			intent.putExtra("image_url", url);
		    			ct.startActivity(intent);
	    			}
	    		} else if (actionId == ID_COPY) {
	    			// Copy content to clipboard
	    			Tool.setClipboard(ct, message.content);
	    			String copiedHint = ct.getString(R.string.message_room_actionbar_copied);
					JToast.customize(ct, copiedHint, R.mipmap.icon_toast, JToast.DFT_SHORT);
	    		} else if (actionId == ID_DELETE) {
	    			// delete record from database
	    			if(db.deleteMessageRecord(ct, message)) {
	    			    messages.remove(message);
	    			    notifyDataSetChanged();
	    			}
	    		}
			}
		});
		quickAction.show(v);
	}

	/**
	 * Insert a set of messages
	 * @param msgs
	 */
	public void insert(List<MessageEntity> msgs) {
		// Adds every message whose id was not recorded by insertSelf. A message already in the
		// list from an earlier batch is added again.
		for(int i=0; i<msgs.size(); i++) {
	    	if (!justSentMessages.contains(msgs.get(i).id)) {
	    	    messages.add(msgs.get(i));
	    	}
		}
		// The whole list is sorted by ascending id and then redrawn once for the batch.
		Collections.sort(messages, new Comparator<MessageEntity> () {
			@Override
			public int compare(MessageEntity c1, MessageEntity c2) {
				// Orders by ascending id: ids 7 and 3 give 4, so the message with id 3 sorts
				// first.
				return c1.id - c2.id;
			}
		});
		notifyDataSetChanged();
	}
	
	/**
	 * Show a single received message
	 * @param msg
	 */
	public void insert(MessageEntity msg) {
		// A message whose id was sent from this device is dropped, and no sort or redraw happens.
		if (!justSentMessages.contains(msg.id)) {
		    messages.add(msg);
		    Collections.sort(messages, new Comparator<MessageEntity> () {
		    	@Override
		    	public int compare(MessageEntity c1, MessageEntity c2) {
		    		return c1.id - c2.id;
		    	}
		    });
		    notifyDataSetChanged();
		}
	}
	
	/**
	 * show a single send message
	 * @param msg
	 */
	public void insertSelf(MessageEntity msg) {
		// The message is appended without sorting, so it stays last until the next insert sorts
		// the list. Its id is recorded so that a later insert of the same id is skipped.
		messages.add(msg);
		justSentMessages.add(msg.id);
		notifyDataSetChanged();
	}
	
	/**
	 * Enable LazyLoading Image
	 */
	public void enableAsyncTask() {
		this.asyncTaskFlag = true;
	}
	
	/**
	 * disable LazyLoading Image
	 */
	public void disableAsyncTask() {
		this.asyncTaskFlag = false;
	}
	
	/**
	 * Holder of every message item element
	 */
	static class ViewHolder {
		private LinearLayout container;
		private LinearLayout content;
		private ImageView photo;
		private TextView nickname;
		private TextView time; 
		private TextView contentText;
		private ImageView contentImage;
		private FrameLayout contentProductContainer;
		private RoundAngleImageView contentProductImage;
		private TextView contentProductTitle;
		private TextView contentProductDesc;
	}
}
