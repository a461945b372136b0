/*
 * Turns a message body in XML into an editable list of modules and shows them as RecyclerView
 * rows. Each module holds a text editor, an optional image mosaic with a caption, and a toolbar.
 * init parses the XML through XMLParser into modules. generateFlatData then flattens those modules
 * into (view type, data, module index) triplets, which getItemViewType, onBindViewHolder and
 * getItemCount read. Moving, deleting or adding a module, or removing an image, changes the
 * modules list, rebuilds flatData and calls notifyDataSetChanged. The editor views belong to the
 * module objects and are moved into whichever holder binds them, and write walks the modules in
 * order to produce XML again.
 */
package com.renratix.adapters;

import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.MessageEditorActivity;
import com.renratix.helpers.Device;
import com.renratix.helpers.EditableViewBuilder;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.MosaicHelper;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.PictureSizeWizard;
import com.renratix.helpers.ViewBuilder;
import com.renratix.helpers.ViewHelper;
import com.renratix.helpers.XMLParser;
import com.renratix.helpers.XMLParserException;
import com.renratix.models.Pair;
import com.renratix.models.Triplet;
import com.renratix.models.tag.FigureTag;
import com.renratix.models.tag.ImageTag;
import com.renratix.models.tag.ProportionTag;
import com.renratix.models.tag.VideoTag;
import com.renratix.view.BubbleView;
import com.renratix.view.EditableImageView;
import com.renratix.view.LocationView;
import com.renratix.view.TextEditorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter that handles linked lists necessary for the MessageEditorActivity
 * This class helps to bridge the gap between opposite linked view :
 * - We generate module from XML file and send it to the recyclerview
 * - We parse module from recyclerview and send it to the XML file
 */
public class EditorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Row kinds stored as the first element of each flatData triplet and returned by
	 * getItemViewType; onCreateViewHolder and onBindViewHolder switch on these same values.
	 */
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_TEXT = 1;
	private static final int VIEW_TYPE_MOSAIC_LINE = 2;
	private static final int VIEW_TYPE_CAPTION = 3;
	private static final int VIEW_TYPE_TOOL_BAR = 4;
	private static final int VIEW_TYPE_NEW_MODULE = 5;


	/**
	 * One entry per RecyclerView row: its view type, the data it binds (null for the header and
	 * new-module rows) and its module's index in modules (-1 for those two rows). Rebuilt from
	 * modules by generateFlatData.
	 */
	private List<Triplet<Integer, EditorData, Integer>> flatData; // Safe array for recycler view
	/**
	 * Modules in display and XML order; a module's index here is the placement used by toolbars,
	 * colors and scrolling.
	 */
	private List<ModuleData> modules;

	private ViewBuilder viewBuilder;
	private HeaderData headerData;
	private MessageEditorActivity messageEditorActivity;

	public EditorAdapter(MessageEditorActivity messageEditorActivity, String defaultAuthorLicense, HeaderData headerData, String bodyInXmlValue, boolean dataLoadedFromLocal) {
		super();
		this.messageEditorActivity = messageEditorActivity;
		viewBuilder = new EditableViewBuilder(messageEditorActivity, defaultAuthorLicense);
		this.headerData = headerData;

		// init must run after viewBuilder is set, because parsing and autoComplete build their
		// views through it.
		init(bodyInXmlValue, dataLoadedFromLocal);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		switch (viewType) {
			case VIEW_TYPE_HEADER:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_editor_header, parent, false);
				return new HeaderViewHolder(v);
			case VIEW_TYPE_TEXT:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_editor_element, parent, false);
				return new TextViewHolder(v);
			case VIEW_TYPE_MOSAIC_LINE:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_editor_mosaic_line, parent, false);
				return new MosaicLineViewHolder(v);
			case VIEW_TYPE_CAPTION:
				// Captions reuse the text element layout; CaptionViewHolder differs from
				// TextViewHolder only in which editor it places and how it colors the liner.
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_editor_element, parent, false);
				return new CaptionViewHolder(v);
			case VIEW_TYPE_TOOL_BAR:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_editor_tool_bar, parent, false);
				return new ToolBarViewHolder(v);
			case VIEW_TYPE_NEW_MODULE:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_editor_new_module, parent, false);
				return new NewModuleViewHolder(v);
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Header rows carry null data and bind the headerData field instead; placement only
		// matters for toolbar rows.
		EditorData editorData = flatData.get(position).second;
		int placement = flatData.get(position).third;

		switch (holder.getItemViewType()) {
			case VIEW_TYPE_HEADER:
				((HeaderViewHolder) holder).bind(headerData);
				break;
			case VIEW_TYPE_TEXT:
				((TextViewHolder) holder).bind((ModuleData) editorData);
				break;
			case VIEW_TYPE_MOSAIC_LINE:
				// A mosaic row binds only the tags of its own line, while its module supplies the
				// color and is linked to each image view.
				MosaicLineData mosaicLineData = (MosaicLineData) editorData;
				((MosaicLineViewHolder) holder).bind(mosaicLineData.moduleData, mosaicLineData.proportionTagList, viewBuilder);
				break;
			case VIEW_TYPE_CAPTION:
				((CaptionViewHolder) holder).bind((ModuleData) editorData);
				break;
			case VIEW_TYPE_TOOL_BAR:
				((ToolBarViewHolder) holder).bind(this, (ModuleData) editorData, placement, modules.size(), messageEditorActivity);
				break;
			case VIEW_TYPE_NEW_MODULE:
				((NewModuleViewHolder) holder).bind(this, modules.size());
				break;
		}
	}

	/**
	 * Returns the view type of the item at <code>position</code> for the purposes of view recycling.
	 *
	 * @param position position to query
	 * @return integer value identifying the type of the view needed to represent the item at
	 * <code>position</code>.
	 */
	@Override
	public int getItemViewType(int position) {
		return flatData.get(position).first;
	}

	@Override
	public int getItemCount() {
		return flatData.size();
	}

	/**
	 * Resets both lists, so it can be called again to load another body; a null or empty body
	 * leaves modules empty, and generateFlatData then adds one blank module.
	 */
	public void init(String bodyInXmlValue, boolean dataLoadedFromLocal) {
		modules = new ArrayList<>();
		flatData = new ArrayList<>();
		if (bodyInXmlValue != null && !bodyInXmlValue.isEmpty()) {
			try {
				initModulesFromXml(bodyInXmlValue);
			} catch (XMLParserException e) {
				if (dataLoadedFromLocal) {
					// For a local draft the markup is stripped and the remaining text is wrapped
					// in a single paragraph, so the draft survives as one text module without its
					// formatting.
					String fixedInput = "<main><p>" + Misc.stripTag(bodyInXmlValue) + "</p></main>";
					try {
						initModulesFromXml(fixedInput);
						Misc.longPopup(messageEditorActivity, R.string.common_error_message_draft_simplified);
					} catch (XMLParserException exception) {
						// If even the simplified draft fails, the editor leaves for the home
						// screen and returns before generateFlatData, so no rows are built.
						ErrorHelper.warning(exception);
						Navigation.handleInternalHome(messageEditorActivity);
						Misc.longPopup(messageEditorActivity, R.string.common_error_message_draft_restore);
						return;
					}
				} else {
					// A body not loaded from local storage is not simplified: a parse failure
					// sends the user home and returns early, leaving flatData empty.
					ErrorHelper.warning(e);
					Navigation.handleInternalHome(messageEditorActivity);
					return;
				}
			}
		}
		generateFlatData();
	}

	/**
	 * For each module the rows are: text, then one row per mosaic line, then a caption only when
	 * there are images, then the toolbar. Example: module 0 with images split into two lines and
	 * module 1 with text only gives header, text0, mosaic0, mosaic0, caption0, toolbar0, text1,
	 * toolbar1. There is no new-module row here because the last module has no images.
	 */
	public void generateFlatData() {
		// Runs first so modules has at least one entry; the last-module check at the end relies on
		// this.
		ensureModulesNotEmpty();

		int placement = -1;
		flatData = new ArrayList<>();
		flatData.add(new Triplet<Integer, EditorData, Integer>(VIEW_TYPE_HEADER, null, -1));
		for (int i = 0; i < modules.size(); i++) {
			placement = i;
			ModuleData moduleData = modules.get(i);
			flatData.add(new Triplet<Integer, EditorData, Integer>(VIEW_TYPE_TEXT, moduleData, placement));
			for (List<ProportionTag> line : MosaicHelper.makeLinesFromFullList(messageEditorActivity, moduleData.fullTagList)) {
				flatData.add(new Triplet<Integer, EditorData, Integer>(VIEW_TYPE_MOSAIC_LINE, new MosaicLineData(moduleData, line), placement));
			}
			if (!moduleData.fullTagList.isEmpty()) {
				flatData.add(new Triplet<Integer, EditorData, Integer>(VIEW_TYPE_CAPTION, moduleData, placement));
			}
			flatData.add(new Triplet<Integer, EditorData, Integer>(VIEW_TYPE_TOOL_BAR, moduleData, placement));
		}
		// The add-module button appears only when the last module already holds images.
		if (!modules.get(modules.size() - 1).fullTagList.isEmpty()) {
			flatData.add(new Triplet<Integer, EditorData, Integer>(VIEW_TYPE_NEW_MODULE, null, -1));
		}
	}

	/**
	 * If Module list is empty, we auto complete it
	 */
	private void ensureModulesNotEmpty() {
		// The placeholder gets index 0 colors, since modules is empty when it is created.
		if (modules.isEmpty()) {
			ModuleData moduleData = new ModuleData();
			moduleData.autoComplete();
			modules.add(moduleData);
		}
		updateToolBarVisibilityFlags();
	}

	/**
	 * Shows the toolbar toggle only when there are at least two modules, and with a single module
	 * also forces its auxiliary bar closed. Called after every change to the module count.
	 */
	private void updateToolBarVisibilityFlags() {
		// If there is only one module, we hide its toggle button, and set its aux toolbar to invisible
		boolean isVisible = true;
		if (modules.size() <= 1) {
			isVisible = false;
		}
		for (ModuleData moduleData : modules) {
			moduleData.toolBarData.toggleVisible = isVisible;
			if (!isVisible) {
				moduleData.toolBarData.auxVisible = false;
			}
		}
	}

	/**
	 * Swap two modules
	 */
	private void switchModules(int placement1, int placement2) {
		// Only list order changes here; each module keeps the colors it was given at creation.
		Collections.swap(modules, placement1, placement2);
		generateFlatData();
		// Full refresh, because the placement captured by every row of the two swapped modules is
		// now different.
		notifyDataSetChanged();
		// Follows the moved module to its new index; for example, moving module 1 down scrolls to
		// the toolbar row whose placement is 2.
		centerInScreen(placement2);
	}

	/**
	 * Finds the toolbar row of a module by linear search over flatData; nothing happens if no
	 * toolbar row has that placement.
	 */
	private void centerInScreen(int placement) {
		// We will find the position of the toolbar we are interested in.
		int position = -1;
		for (int i = 0; i < flatData.size(); i++) {
			Triplet<Integer, EditorData, Integer> triplet = flatData.get(i);
			if (triplet.first == VIEW_TYPE_TOOL_BAR && triplet.third == placement) {
				position = i;
				break;
			}
		}
		if (position >= 0) { // We scroll
			messageEditorActivity.getRecyclerView().smoothScrollToPosition(position);
		}
	}

	/**
	 * Groups the parsed views into modules. A text editor always starts a new module. An image
	 * list joins the current module unless it already has a figure or caption. A caption joins it
	 * only if it has no caption yet and holds the same FigureTag object. Example: paragraph, then
	 * a figure with images and caption, then a paragraph gives two modules: text with images and
	 * caption, then text only.
	 */
	private void initModulesFromXml(String bodyInXmlValue) throws XMLParserException {
		List<?> viewList = XMLParser.buildViewListString(bodyInXmlValue, viewBuilder, ViewBuilder.MarginMode.NONE);

		ModuleData lastToUpdate = null;
		for (Object o : viewList) {
			if (o instanceof TextEditorView) {
				if (lastToUpdate != null) {
					lastToUpdate.autoComplete();
					modules.add(lastToUpdate);
				}

				// The previous module is completed and added before this one is constructed, so
				// the new module's colors match the index it will get.
				lastToUpdate = new ModuleData();
				((TextEditorView) o).setHintAndColor(messageEditorActivity.getString(R.string.message_editor_start_typing));
				lastToUpdate.textData = new TextData((TextEditorView) o);
			} else if (o instanceof Pair) {
				// A Pair whose first item is a list carries a figure's proportion tags and its
				// FigureTag; otherwise its first item is the caption editor of a figure.
				if (((Pair) o).first instanceof List) {
					if (lastToUpdate == null) {
						lastToUpdate = new ModuleData();
					} else if (lastToUpdate.figureTag != null || lastToUpdate.captionData != null) { // We already have a figure here
						lastToUpdate.autoComplete();
						modules.add(lastToUpdate);
						lastToUpdate = new ModuleData();
					}
					lastToUpdate.fullTagList = (List<ProportionTag>) ((Pair) o).first;
					lastToUpdate.figureTag = (FigureTag) ((Pair) o).second;
				} else {
					if (lastToUpdate == null) {
						lastToUpdate = new ModuleData();
					} else if (lastToUpdate.captionData != null || lastToUpdate.figureTag != ((Pair) o).second) {
						lastToUpdate.autoComplete();
						modules.add(lastToUpdate);
						lastToUpdate = new ModuleData();
					}
					lastToUpdate.figureTag = (FigureTag) ((Pair) o).second;
					lastToUpdate.captionData = new CaptionData((TextEditorView) ((Pair) o).first);
				}
			} else {
				// Any other parsed object is logged with the source body and skipped.
				ErrorHelper.notice("Ignored found " + o.getClass().getSimpleName() + ". Generated from [" + bodyInXmlValue + "]");
			}
		}
		// Flushes the module still being built; without this the last block of the body would be
		// dropped.
		if (lastToUpdate != null) {
			lastToUpdate.autoComplete();
			modules.add(lastToUpdate);
		}
	}

	/**
	 * Modules with no text and no images are removed at once; others need a confirmation first.
	 * The index was captured when the toolbar was bound.
	 */
	private void removeModule(final int placement) {
		if (modules.get(placement).isEmpty()) {
			doRemoveModule(placement);
		} else {
			Misc.showConfirm(
					messageEditorActivity,
					null,
					messageEditorActivity.getString(R.string.message_editor_message_delete_confirm),
					new Misc.ConfirmAction() {
						@Override
						public void onYesClicked() {
							doRemoveModule(placement);
						}
					});
		}
	}

	private void doRemoveModule(int placement) {
		// Remove it from modules
		modules.remove(placement);
		// Recomputed so a single remaining module hides its toggle. generateFlatData recomputes it
		// again through ensureModulesNotEmpty, which also adds a blank module if the last one was
		// removed.
		updateToolBarVisibilityFlags();

		// Regenerates flatData (will ensure list is not empty)
		generateFlatData();
		notifyDataSetChanged();
	}

	/**
	 * Constructed before it is appended, so its colors come from index modules.size(), the
	 * position it is about to take.
	 */
	private void addNewModule() {
		ModuleData moduleData = new ModuleData();
		moduleData.autoComplete();
		modules.add(moduleData);
		updateToolBarVisibilityFlags();

		generateFlatData();
		notifyDataSetChanged();
		// The editor view belongs to the module and exists before its row is bound, so focus and
		// keyboard can be requested right after the refresh.
		moduleData.textData.textEditorView.requestFocus();
		Device.showKeyboard(messageEditorActivity, moduleData.textData.textEditorView);
		// Scrolls to the last row, which is the new module's toolbar, because a module without
		// images produces no new-module row.
		messageEditorActivity.getRecyclerView().scrollToPosition(flatData.size() - 1);
	}

	/**
	 * Assumes modules is not empty, which generateFlatData ensures.
	 */
	public void setFocusOnLastTextEditor() {
		ModuleData moduleData = modules.get(modules.size() - 1);
		moduleData.textData.textEditorView.requestFocus();
		Device.showKeyboard(messageEditorActivity, moduleData.textData.textEditorView);
	}

	/**
	 * Colors cycle every four modules; for example, placement 5 maps to 5 % 4 = 1, green. The
	 * three drawable helpers below use the same cycle, so a module's liners, buttons and color
	 * match.
	 */
	private static int getColor(int placement) {
		placement = placement % 4;
		int[] colors = new int[]{R.color.brown, R.color.green, R.color.sand, R.color.dark_green};
		return colors[placement];
	}

	private static int getBottomLinerDrawableColor(int placement) {
		placement = placement % 4;
		int[] colors = new int[]{R.drawable.bottom_liner_brown, R.drawable.bottom_liner_green, R.drawable.bottom_liner_sand, R.drawable.bottom_liner_dark_green};
		return colors[placement];
	}

	private static int getTopLinerDrawableColor(int placement) {
		placement = placement % 4;
		int[] colors = new int[]{R.drawable.top_liner_brown, R.drawable.top_liner_green, R.drawable.top_liner_sand, R.drawable.top_liner_dark_green};
		return colors[placement];
	}

	private static int getButtonDrawableColor(int placement) {
		placement = placement % 4;
		int[] colors = new int[]{R.drawable.button_brown_enabled, R.drawable.button_green_enabled, R.drawable.button_sand_enabled, R.drawable.button_dark_green_enabled};
		return colors[placement];
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public ModuleData getModuleDataByIndex(int placement) {
		if (placement >= 0 && placement < modules.size()) {
			return modules.get(placement);
		}
		return null;
	}

	/**
	 * ModuleData does not override equals, so this is an identity lookup; it returns -1 when the
	 * module is not in the list.
	 */
	public int getIndexOfModuleData(ModuleData moduleData) {
		return modules.indexOf(moduleData);
	}

	public ModuleData getLastModuleData() {
		if (modules.size() > 0) {
			return modules.get(modules.size() - 1);
		}
		return null;
	}

	/* *********** */
	/* Write stuff */
	/* *********** */

	public List<ProportionTag> getAllProportionTags() {
		// Concatenates every module's tags in module order.
		List<ProportionTag> result = new ArrayList<>();

		for (ModuleData moduleData : modules) {
			result.addAll(moduleData.fullTagList);
		}
		return result;
	}
	/**
	 * List.remove drops the first equal tag in each module's list. The rebuilt rows can also lose
	 * a caption row or the add-module row when a module's last image goes.
	 */
	public void removeProportionTag(ProportionTag tagToRemove) {
		for( ModuleData moduleData : modules) {
			moduleData.fullTagList.remove(tagToRemove);
		}
		generateFlatData();
		notifyDataSetChanged();
	}

	/**
	 * Generate xml and insert it inside the xml StringBuilder object
	 */
	public void write(StringBuilder xml, boolean isDraft, boolean writeImageAnyway) {
		// Modules write in list order, so reordering them with the toolbar reorders the resulting
		// XML.
		for (ModuleData moduleData : modules) {
			moduleData.write(xml, isDraft, writeImageAnyway);
		}
	}

	/* ************ */
	/* ViewHolders */
	/* ************ */
	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		private LinearLayout topContainer;
		private FrameLayout titleContainer;

		HeaderViewHolder(View v) {
			super(v);
			topContainer = (LinearLayout) v.findViewById(R.id.editor_header_top_container);
			titleContainer = (FrameLayout) v.findViewById(R.id.editor_header_title_container);
		}

		/**
		 * The header views are owned by headerData and shared by any holder that binds them. Each
		 * one is detached from an earlier parent before being added, because an Android view can
		 * have only one parent.
		 */
		void bind(final HeaderData headerData) {
			// Forcing margins
			int elementMargin = (int) topContainer.getResources().getDimension(R.dimen.editor_elements_horizontal_margin);
			ViewHelper.forceRightLeftMargins(topContainer, elementMargin);
			ViewHelper.forceRightLeftMargins(titleContainer, elementMargin);

			// Filled only once per holder; rebinding the same holder keeps the views it already
			// holds.
			if (topContainer.getChildCount() == 0) { // Filling container if not already done
				// Remove previous views
				topContainer.removeAllViews();
				// Clear parents if necessary
				clearViewFromParent(headerData.bubbleView);
				clearViewFromParent(headerData.locationView);
				// Add views to container
				topContainer.addView(headerData.bubbleView);
				topContainer.addView(headerData.locationView);
				// Set bubble margins once the view is in its parent
				((ViewGroup.MarginLayoutParams) headerData.bubbleView.getLayoutParams())
						.setMargins(
								0,
								0,
								(int) headerData.bubbleView.getResources().getDimension(R.dimen.bubble_right_margin),
								0);
			}
			if (titleContainer.getChildCount() == 0) {
				// Remove previous views
				titleContainer.removeAllViews();
				// Clear parents if necessary
				clearViewFromParent(headerData.titleView);
				// Add views to container
				titleContainer.addView(headerData.titleView);
			}
		}

		/**
		 * Only a ViewGroup parent can release a child; any other parent type is logged and the
		 * view is left in place.
		 */
		private void clearViewFromParent(View view) {
			if (view.getParent() != null) {
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				} else {
					ErrorHelper.notice("Can't remove parent view. View=" + view.getClass().getCanonicalName() + " Parent=" + view.getParent().getClass().getCanonicalName());
				}
			}
		}
	}

	/**
	 * Base for rows that host one module-owned editor view in a FrameLayout. It also has a liner
	 * colored per module and a spacer view, named hack, whose height can be changed through
	 * updateAddHack.
	 */
	public static abstract class ContainerViewHolder extends RecyclerView.ViewHolder {

		private FrameLayout container;
		private View hack;
		View liner;

		ContainerViewHolder(View v) {
			super(v);
			container = (FrameLayout) v.findViewById(R.id.element_container);
			liner = v.findViewById(R.id.element_liner);
			hack = v.findViewById(R.id.element_hack);
		}

		/**
		 * Clears the container and resets the spacer first, so a recycled holder shows nothing
		 * left over from its previous module.
		 */
		void bind(final ModuleData moduleData) {
			container.removeAllViews();
			cancelHack();

			View viewToContain = getViewToContain(moduleData);

			if (viewToContain.getParent() != null) { // If there is a previous parent, we remove it
				if (viewToContain.getParent() instanceof ViewGroup) {
					((ViewGroup) viewToContain.getParent()).removeView(viewToContain);
				} else {
					ErrorHelper.notice("Can't remove parent view. View=" + viewToContain.getClass().getCanonicalName() + " Parent=" + viewToContain.getParent().getClass().getCanonicalName());
				}

			}

			container.addView(viewToContain);
			// Forcing margins
			ViewHelper.forceRightLeftMargins(viewToContain, (int) container.getResources().getDimension(R.dimen.editor_elements_horizontal_margin));
			setColor(moduleData);
		}

		protected abstract View getViewToContain(ModuleData moduleData);

		protected abstract void setColor(ModuleData moduleData);

		/**
		 * Grows or shrinks the spacer by value pixels, clamped to 1..1200. For example, height
		 * 1150 plus 100 gives 1200, and height 5 minus 10 gives 1.
		 */
		public void updateAddHack(int value) {
			ViewGroup.LayoutParams params = hack.getLayoutParams();
			params.height = Math.min(1200, Math.max(1, params.height + value));
			hack.setLayoutParams(params);
		}

		/**
		 * Returns the spacer to the 1-pixel minimum that updateAddHack also keeps.
		 */
		public void cancelHack() {
			ViewGroup.LayoutParams params = hack.getLayoutParams();
			params.height = 1;
			hack.setLayoutParams(params);
		}

		public FrameLayout getContainer() {
			return container;
		}
	}

	private static class TextViewHolder extends ContainerViewHolder {
		TextViewHolder(View v) {
			super(v);
		}

		@Override
		protected View getViewToContain(ModuleData moduleData) {
			return moduleData.textData.textEditorView;
		}

		@Override
		protected void setColor(ModuleData moduleData) {
			// Text rows use the module's top liner drawable, while caption rows use its plain
			// color.
			liner.setBackground(ContextCompat.getDrawable(liner.getContext(), moduleData.topLinerDrawable));
		}
	}

	/**
	 * One mosaic line of one to three images, all scaled to a common height.
	 */
	public static class MosaicLineViewHolder extends RecyclerView.ViewHolder {
		// Used to lay out images in line
		private FrameLayout imageContainer1;
		private FrameLayout imageContainer2;
		private FrameLayout imageContainer3;

		private View separator1;
		private View separator2;
		private View liner;

		MosaicLineViewHolder(View v) {
			super(v);
			imageContainer1 = (FrameLayout) v.findViewById(R.id.mosaic_line_container_1);
			imageContainer2 = (FrameLayout) v.findViewById(R.id.mosaic_line_container_2);
			imageContainer3 = (FrameLayout) v.findViewById(R.id.mosaic_line_container_3);

			separator1 = v.findViewById(R.id.mosaic_separator_1);
			separator2 = v.findViewById(R.id.mosaic_separator_2);
			liner = v.findViewById(R.id.mosaic_liner);
		}

		void bind(ModuleData moduleData, List<ProportionTag> lineProportionTags, ViewBuilder viewBuilder) {
			setLineNbImages(lineProportionTags);
			adjustLineAndImages(moduleData, lineProportionTags, viewBuilder);
			setColor(moduleData.colorId);
		}

		/**
		 * Container 1 is always shown; lines of two or three images add containers and the
		 * separators between them.
		 */
		private void setLineNbImages(List<ProportionTag> lineProportionTags) {
			imageContainer1.setVisibility(View.VISIBLE);
			switch (lineProportionTags.size()) {
				case 3: // In case there is 3 images in line, we have to display two separators
					imageContainer2.setVisibility(View.VISIBLE);
					imageContainer3.setVisibility(View.VISIBLE);
					separator1.setVisibility(View.VISIBLE);
					separator2.setVisibility(View.VISIBLE);
					break;
				case 2:
					imageContainer2.setVisibility(View.VISIBLE);
					imageContainer3.setVisibility(View.GONE);
					separator1.setVisibility(View.VISIBLE);
					separator2.setVisibility(View.GONE);
					break;
				case 1:
					imageContainer2.setVisibility(View.GONE);
					imageContainer3.setVisibility(View.GONE);
					separator1.setVisibility(View.GONE);
					separator2.setVisibility(View.GONE);
					break;
			}
		}

		private void adjustLineAndImages(ModuleData moduleData, List<ProportionTag> lineProportionTags, ViewBuilder viewBuilder) {
			// magicHeight is the shared row height, computed from the screen width, the margin and
			// the line's tags. Each image then gets width = ratio × height; for example, ratio 1.5
			// at height 200 gives width 300.
			int margin = (int) itemView.getContext().getResources().getDimension(R.dimen.editor_figure_mosaic_margin);
			float magicHeight = PictureSizeWizard.computeMagicHeight(Device.getScreenWidth(itemView.getContext()), margin, lineProportionTags);

			switch (lineProportionTags.size()) {
				case 3: // In case there are another image in line
					prepareImageWithTag(imageContainer3, lineProportionTags.get(2), magicHeight, viewBuilder, moduleData);
				//noinspection fallthrough // 2 images is a sub case of 3
				case 2:
					prepareImageWithTag(imageContainer2, lineProportionTags.get(1), magicHeight, viewBuilder, moduleData);
				case 1:
					prepareImageWithTag(imageContainer1, lineProportionTags.get(0), magicHeight, viewBuilder, moduleData);
					break;
			}
		}

		private void prepareImageWithTag(FrameLayout viewPort, ProportionTag proportionTag, float magicHeight, ViewBuilder viewBuilder, ModuleData moduleData) {
			// The rounded width and height become the container's size, so every image in the row
			// has the same height.
			int width = Math.round(proportionTag.getWidthByHeightRatio() * magicHeight);

			// Setting layout params
			viewPort.setLayoutParams(new LinearLayout.LayoutParams(width, Math.round(magicHeight)));

			// Building subview from proportion tag
			View subView = viewBuilder.createViewFromProportionTag(proportionTag);
			// Bolting module data to the view
			if (subView instanceof EditableImageView) {
				((EditableImageView) subView).setModuleData(moduleData);
			}
			// Replacing the previous child lets a recycled holder show the images of its new line.
			viewPort.removeAllViews(); // Removing previous view
			viewPort.addView(subView);
		}

		private void setColor(int colorId) {
			liner.setBackgroundColor(ContextCompat.getColor(liner.getContext(), colorId));
		}

		/**
		 * Return a view that has the proportionTag passed as parameter as tag
		 */
		public EditableImageView getEditableImageViewBindedToTag(ProportionTag proportionTag) {
			// Checks the three containers in order, comparing each child's view tag by identity
			// with the given tag object; returns null when none matches.
			View view1 = imageContainer1.getChildAt(0);
			if (view1 != null && view1 instanceof EditableImageView && view1.getTag() == proportionTag)
				return (EditableImageView) view1;

			View view2 = imageContainer2.getChildAt(0);
			if (view2 != null && view2 instanceof EditableImageView && view2.getTag() == proportionTag)
				return (EditableImageView) view2;

			View view3 = imageContainer3.getChildAt(0);
			if (view3 != null && view3 instanceof EditableImageView && view3.getTag() == proportionTag)
				return (EditableImageView) view3;
			return null;
		}
	}

	// TODO factorize
	private static class CaptionViewHolder extends ContainerViewHolder {
		CaptionViewHolder(View v) {
			super(v);
		}

		@Override
		protected View getViewToContain(ModuleData moduleData) {
			return moduleData.captionData.textEditorView;
		}

		@Override
		protected void setColor(ModuleData moduleData) {
			liner.setBackgroundColor(ContextCompat.getColor(liner.getContext(), moduleData.colorId));
		}
	}

	private static class ToolBarViewHolder extends RecyclerView.ViewHolder {
		private TextView buttonUp;
		private TextView buttonDown;
		private TextView buttonDelete;
		private Button buttonAddPhoto;
		private Button buttonToggle;
		private LinearLayout auxiliaryToolbar;
		private View liner;

		ToolBarViewHolder(View v) {
			super(v);
			liner = v.findViewById(R.id.editor_module_tool_bar_liner);
			auxiliaryToolbar = (LinearLayout) v.findViewById(R.id.editor_module_tool_bar_auxiliary_toolbar);
			buttonDelete = (TextView) v.findViewById(R.id.editor_module_tool_bar_delete);
			buttonDown = (TextView) v.findViewById(R.id.editor_module_tool_bar_down);
			buttonUp = (TextView) v.findViewById(R.id.editor_module_tool_bar_up);
			buttonAddPhoto = (Button) v.findViewById(R.id.editor_module_tool_bar_button_photo);
			buttonToggle = (Button) v.findViewById(R.id.editor_module_tool_bar_button_toggle);
		}

		/**
		 * The listeners capture placement and modulesCount as they are at this bind. Every
		 * structural change rebuilds flatData and calls notifyDataSetChanged, so holders are
		 * rebound with fresh values.
		 */
		void bind(final EditorAdapter editorAdapter,
		          final ModuleData moduleData,
		          final int placement,
		          final int modulesCount,
		          final MessageEditorActivity messageEditorActivity) {
			// Definition of actions
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editorAdapter.removeModule(placement);
				}
			});
			buttonDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Down does nothing on the last module, and Up below does nothing on the
					// first.
					if (placement < modulesCount - 1) {
						editorAdapter.switchModules(placement, placement + 1);
					}
				}
			});
			buttonUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (placement > 0) {
						editorAdapter.switchModules(placement, placement - 1);
					}
				}
			});
			buttonAddPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					messageEditorActivity.addPhoto(placement);
				}
			});

			buttonToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The state is kept in the module's ToolBarData rather than in the holder, so
					// an open or closed bar is restored when the row is rebound.
					moduleData.toolBarData.auxVisible = !moduleData.toolBarData.auxVisible;
					if (moduleData.toolBarData.auxVisible) {
						auxiliaryToolbar.setVisibility(View.VISIBLE);
						buttonToggle.setText(view.getContext().getString(R.string.common_material_ico_close));
					} else {
						auxiliaryToolbar.setVisibility(View.GONE);
						buttonToggle.setText(view.getContext().getString(R.string.common_material_ico_gear));
					}
				}
			});

			// Visibility initialisation
			if (moduleData.toolBarData.toggleVisible) {
				buttonToggle.setVisibility(View.VISIBLE);
			} else {
				buttonToggle.setVisibility(View.GONE);
			}
			if (moduleData.toolBarData.auxVisible) {
				auxiliaryToolbar.setVisibility(View.VISIBLE);
				buttonToggle.setText(buttonToggle.getContext().getString(R.string.common_material_ico_close));
			} else {
				auxiliaryToolbar.setVisibility(View.GONE);
				buttonToggle.setText(buttonToggle.getContext().getString(R.string.common_material_ico_gear));
			}
			// Up is hidden on the first module and Down on the last; with a single module both are
			// hidden.
			if (placement == 0) {
				buttonUp.setVisibility(View.GONE);
			} else {
				buttonUp.setVisibility(View.VISIBLE);
			}
			if (placement == modulesCount - 1) {
				buttonDown.setVisibility(View.GONE);
			} else {
				buttonDown.setVisibility(View.VISIBLE);
			}

			setColor(moduleData.buttonDrawable, moduleData.bottomLinerDrawable);
		}

		/**
		 * All five buttons share the module's button drawable, and the liner uses its bottom liner
		 * drawable.
		 */
		private void setColor(int buttonDrawable, int bottomLinerDrawable) {
			liner.setBackground(ContextCompat.getDrawable(liner.getContext(), bottomLinerDrawable));
			buttonAddPhoto.setBackground(ContextCompat.getDrawable(liner.getContext(), buttonDrawable));
			buttonToggle.setBackground(ContextCompat.getDrawable(liner.getContext(), buttonDrawable));
			buttonUp.setBackground(ContextCompat.getDrawable(liner.getContext(), buttonDrawable));
			buttonDown.setBackground(ContextCompat.getDrawable(liner.getContext(), buttonDrawable));
			buttonDelete.setBackground(ContextCompat.getDrawable(liner.getContext(), buttonDrawable));
		}
	}

	// TODO factorize
	private static class NewModuleViewHolder extends RecyclerView.ViewHolder {
		private Button newModuleButton;

		NewModuleViewHolder(View v) {
			super(v);
			newModuleButton = (Button) v.findViewById(R.id.message_editor_new_module);
		}

		/**
		 * modulesCount equals the index the next module will take, so the button already shows
		 * that module's color.
		 */
		void bind(final EditorAdapter editorAdapter,
		          int modulesCount) {
			newModuleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editorAdapter.addNewModule();
				}
			});
			setColor(getButtonDrawableColor(modulesCount));
		}

		private void setColor(int buttonDrawableId) {
			newModuleButton.setBackground(ContextCompat.getDrawable(newModuleButton.getContext(), buttonDrawableId));
		}
	}

	/* ******** */
	/* Classes used in flat data */
	/* ******** */

	public class ModuleData implements EditorData {
		private TextData textData;

		public List<ProportionTag> fullTagList;
		private FigureTag figureTag;
		private CaptionData captionData;
		private ToolBarData toolBarData;

		private int colorId;
		private int buttonDrawable;
		private int bottomLinerDrawable;
		private int topLinerDrawable;

		/**
		 * Colors are fixed at creation from modules.size(), the index the module takes when
		 * appended; the null check gives index 0 colors if modules has not been assigned yet.
		 */
		ModuleData() {
			int placement = 0;
			if (modules != null) {
				placement = modules.size();
			}

			this.colorId = getColor(placement);
			this.buttonDrawable = getButtonDrawableColor(placement);
			this.bottomLinerDrawable = getBottomLinerDrawableColor(placement);
			this.topLinerDrawable = getTopLinerDrawableColor(placement);
		}

		/**
		 * Needs autoComplete to have run, since figureTag and captionData are used without null
		 * checks. Text and caption are written only when they are non-blank after trimming. The
		 * figure is written only when there are images, with image and video tags in list order
		 * and other tag types skipped.
		 */
		public void write(StringBuilder stringBuilder, boolean isDraft, boolean writeImageAnyway) {
			if (!textData.textEditorView.getText().toString().trim().isEmpty()) {
				textData.textEditorView.write(stringBuilder);
			}

			if (!fullTagList.isEmpty()) {
				figureTag.writeOpeningTag(stringBuilder);
				for (ProportionTag proportionTag : fullTagList) {
					if (proportionTag instanceof ImageTag) {
						((ImageTag) proportionTag).write(stringBuilder, isDraft, writeImageAnyway);
					} else if (proportionTag instanceof VideoTag) {
						((VideoTag) proportionTag).write(stringBuilder);
					}
				}

				if (!captionData.textEditorView.getText().toString().trim().isEmpty()) {
					stringBuilder.append('<').append("figcaption").append('>');
					captionData.textEditorView.write(stringBuilder);
					stringBuilder.append("</").append("figcaption").append('>');
				}

				stringBuilder.append("</").append("figure").append('>');
			}
		}

		/**
		 * Text is not trimmed here, so whitespace-only text counts as content and leads to the
		 * delete confirmation.
		 */
		public boolean isEmpty() {
			return
					(textData.textEditorView == null || textData.textEditorView.getText().toString().isEmpty())
							&& (fullTagList == null || fullTagList.isEmpty());
		}

		/**
		 * Fills each missing part and keeps the parts already present, so the rest of the adapter
		 * can use them without null checks. It runs before a module is added to modules.
		 */
		private void autoComplete() {
			// We ensure textView is not null
			if (textData == null) {
				TextEditorView textEditorView = (TextEditorView) viewBuilder.createTextView(new SpannedString(""));
				textEditorView.initEmpty(true, messageEditorActivity.getString(R.string.message_editor_start_typing));
				textData = new TextData(textEditorView);
			}
			// We ensure FigureTag is not null
			if (figureTag == null) {
				figureTag = new FigureTag();
			}
			// We ensure proportion tag list is not null
			if (fullTagList == null) {
				fullTagList = new ArrayList<>();
			}
			// We ensure CaptionTag is not null
			if (captionData == null) {
				TextEditorView textEditorView = (TextEditorView) viewBuilder.createTextView(new SpannedString(""));
				viewBuilder.applyCaptionStyle(textEditorView);
				captionData = new CaptionData(textEditorView);
			}
			// We ensure ToolBarTag is not null
			if (toolBarData == null) {
				// Both flags start false; updateToolBarVisibilityFlags sets toggleVisible once the
				// module count is known.
				toolBarData = new ToolBarData(false, false);
			}
		}
	}

	/**
	 * Wraps the module's body editor; ContainerViewHolder.bind moves this same view object between
	 * holders.
	 */
	private class TextData implements EditorData {
		private TextEditorView textEditorView;

		private TextData(TextEditorView textEditorView) {
			this.textEditorView = textEditorView;
		}

		public void write(StringBuilder stringBuilder) {
			this.textEditorView.write(stringBuilder);
		}
	}

	/**
	 * Same shape as TextData, but for the figure caption editor.
	 */
	private class CaptionData implements EditorData {
		private TextEditorView textEditorView;

		private CaptionData(TextEditorView textEditorView) {
			this.textEditorView = textEditorView;
		}

		public void write(StringBuilder stringBuilder) {
			this.textEditorView.write(stringBuilder);
		}
	}

	private class ToolBarData implements EditorData {
		private boolean toggleVisible;
		/**
		 * Is the secondary bar visible
		 */
		private boolean auxVisible;

		/**
		 * The arguments come in the order aux first, then toggle, the reverse of the field
		 * declarations.
		 */
		private ToolBarData(boolean auxVisible, boolean toggleVisible) {
			this.auxVisible = auxVisible;
			this.toggleVisible = toggleVisible;
		}
	}

	/**
	 * One mosaic row: the module it belongs to and the tags of that line only.
	 */
	private class MosaicLineData implements EditorData {
		private ModuleData moduleData;
		private List<ProportionTag> proportionTagList;

		private MosaicLineData(ModuleData moduleData, List<ProportionTag> proportionTagList) {
			this.moduleData = moduleData;
			this.proportionTagList = proportionTagList;
		}
	}

	/**
	 * Holds header views created by the activity; the adapter only moves them into the header row.
	 */
	public static class HeaderData implements EditorData {
		private BubbleView bubbleView;
		private LocationView locationView;
		private EditText titleView;

		public HeaderData(BubbleView bubbleView, LocationView locationView, EditText titleView) {
			this.bubbleView = bubbleView;
			this.locationView = locationView;
			this.titleView = titleView;
		}
	}

	/**
	 * Marker type for the middle element of flatData triplets; it declares no methods.
	 */
	private interface EditorData {
	}

}
