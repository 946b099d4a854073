/*
 * Builds the detail card for one work: a header with a cover gallery, title, source and library
 * lines, a two-button action row and section tabs, followed by either the full details body or a
 * short chapter preview. Title, cover and description come from metadata merged across every
 * edition grouped with the work, while membership, category and tracker data come from the
 * selected item alone. Reading counts arrive later through ui.workSnapshot, and bindReading fills
 * placeholder views located by tag. The snapshot is stored in a one-element array that the primary
 * button reads at click time, so its behaviour changes once data is loaded.
 */
package me.zaza.reader;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The section is copied from ui.workCardSection when the object is built, so tab highlighting
 * reflects the screen state at that moment. The shared metadata is computed from the selected item
 * plus the work item of every edition URL that libraryGroups lists for this work.
 */
final class HubWorkDetailsUi{final LibraryUi ui;final MainActivity activity;final String url;final JSONObject item;final String section;final JSONObject shared;HubWorkDetailsUi(LibraryUi owner,String workUrl,JSONObject selectedItem){ui=owner;activity=owner.a;url=workUrl;item=selectedItem;section=ui.workCardSection;List<JSONObject>items=new ArrayList<>();for(String editionUrl:ui.libraryGroups.urls(workUrl))items.add(ui.workItem(editionUrl));shared=LibraryWorkGroups.commonMetadata(item,items);}
 //Strips a leading "Описание манги <title>:" prefix, keeping the original text when nothing follows it.
	static String descriptionText(String source,String title){if(source==null)return"";if(title==null||title.trim().isEmpty())return source;List<String>quoted=new ArrayList<>();for(String word:title.trim().split("[\\p{Z}\\s]+"))quoted.add(Pattern.quote(word));Pattern p=Pattern.compile("\\A[\\p{Z}\\s]*Описание[\\p{Z}\\s]+манги[\\p{Z}\\s]+"+String.join("[\\p{Z}\\s]+",quoted)+"[\\p{Zs}\\t]*:[\\p{Zs}\\t]*",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);Matcher m=p.matcher(source);if(!m.find())return source;String rest=source.substring(m.end());return rest.trim().isEmpty()?source:rest;}
	/**
	 * context builds the header, action row and tabs without the full body sections, but it still
	 * binds the reading snapshot so counts and the primary button update.
	 */
	void show(LinearLayout root){show(root,true);}void context(LinearLayout root){show(root,false);}
	/**
	 * Same result as show(root): the full card.
	 */
	void main(LinearLayout root){show(root,true);}
 /**
  * A long press on the header's more button opens extra() and returns true, which consumes the
  * gesture. The accessibility delegate adds a named long-click action so screen-reader users can
  * reach the same menu, and the tooltip hints at the gesture for sighted users.
  */
 private void show(LinearLayout root,boolean full){if(ui.screenHeader!=null){ui.screenHeader.action("Действия с произведением",this::actions);Button more=ui.screenHeader.more;more.setOnLongClickListener(v->{extra();return true;});more.setTooltipText(Localization.text(activity,"Дополнительные действия: нажмите и удерживайте"));more.setAccessibilityDelegate(new View.AccessibilityDelegate(){@Override public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(host,info);info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK,Localization.text(activity,"Дополнительные действия")));}});}
		// A font scale above 1.5 shrinks the cover from 104×156 dp to 74×111 dp and widens the
		// gaps from 12 to 16 dp, leaving room for larger text. The identity column has width 0 and
		// weight 1, so it takes whatever width remains beside the cover.
		boolean largeText=activity.getResources().getConfiguration().fontScale>1.5f;boolean video=EpisodeUi.video(url);int gap=ui.dp(largeText?16:12);LinearLayout header=new LinearLayout(activity);header.setTag("hub:work-header");header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(0,ui.dp(4),0,ui.dp(4));LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2);hp.setMargins(0,0,0,gap);root.addView(header,hp);HubCoverGallery gallery=new HubCoverGallery(ui,shared);FrameLayout coverFrame=new FrameLayout(activity);coverFrame.setTag("hub:work-cover");coverFrame.addView(gallery.card,new FrameLayout.LayoutParams(-1,-1));header.addView(coverFrame,new LinearLayout.LayoutParams(ui.dp(largeText?74:104),ui.dp(largeText?111:156)));LinearLayout identity=new LinearLayout(activity);identity.setOrientation(LinearLayout.VERTICAL);identity.setTag("hub:work-identity-copy");identity.setPadding(ui.dp(largeText?10:14),0,0,0);header.addView(identity,new LinearLayout.LayoutParams(0,-2,1f));
		// Passing Integer.MAX_VALUE and clearing the ellipsis lets long titles wrap in full
		// instead of being cut. A missing title falls back to the placeholder label in both the
		// view and the copy helper.
		TextView titleView=HubWorkCardUi.title(ui,shared.optString("title","Без названия"),27,Integer.MAX_VALUE);titleView.setEllipsize(null);titleView.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT,750,false));HubTheme.lineBox(titleView,1.15f);titleView.setTag("hub:work-title");HubTitleCopy.add(ui,identity,titleView,shared.optString("title","Без названия"),false,"hub:work-copy-title");
		// An empty source label means local content. The localized UI label feeds the formatted
		// line, while the plain localized text feeds the content description. libraryMember
		// defaults to true, so items without the flag are shown as library members.
		String format=HubWorkCardUi.format(ui,shared);String provider=ui.sourceLabel(url);Object localProvider=provider.isEmpty()?Localization.uiLabel("локальный контент"):provider;String localizedProvider=provider.isEmpty()?Localization.text(activity,"локальный контент"):provider;TextView meta=ui.text("",14,0xffa2b2bc);Localization.formattedText(meta,"{format} · {provider}","format",Localization.uiLabel(format),"provider",localProvider);meta.setTag("hub:work-source");meta.setContentDescription(Localization.text(activity,"Источник произведения")+": "+localizedProvider);HubTheme.lineBox(meta,1.5f);copyLine(identity,meta);String membership=item.optBoolean("libraryMember",true)?"В библиотеке":"Не в библиотеке";TextView relation=ui.text("",12,0xff9cdecb);Localization.formattedText(relation,"{membership} · {category}","membership",Localization.uiLabel(membership),"category",Localization.uiLabel(EpisodeUi.category(url,item.optString("category","Без категории"))));relation.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT,700,false));HubTheme.lineBox(relation,1.3f);copyLine(identity,relation);
			// Shows a counting placeholder until bindReading replaces it with counts or an error
			// message.
			TextView countSummary=ui.text(Localization.text(activity,"Подсчёт…"),12,0xffa2b2bc);countSummary.setTag("hub:work-progress-summary");HubTheme.lineBox(countSummary,1.38f);copyLine(identity,countSummary);
			// Starts hidden; bindReading shows it only when a position or local label is worth
			// displaying.
			TextView readingSummary=ui.text("",12,0xffa2b2bc);readingSummary.setTag("hub:work-position");HubTheme.lineBox(readingSummary,1.38f);readingSummary.setVisibility(View.GONE);copyLine(identity,readingSummary);
		// Baseline alignment is off so the two buttons line up by their top edges even when their
		// text sizes or icons differ.
		LinearLayout actionRow=new LinearLayout(activity);actionRow.setTag("hub:work-reading");actionRow.setOrientation(LinearLayout.HORIZONTAL);actionRow.setGravity(Gravity.TOP);actionRow.setBaselineAligned(false);LinearLayout.LayoutParams ar=new LinearLayout.LayoutParams(-1,-2);ar.setMargins(0,0,0,gap);root.addView(actionRow,ar);
			// Before any snapshot arrives, a tap simply opens the chapter list. Once loaded, any
			// download, saved position or local label triggers resume. Otherwise a video with
			// exactly one known episode opens that episode directly, and every other case opens
			// the chapter list. Example: a video with no progress and one known entry goes
			// straight to EpisodeUi.open.
			HubWorkSnapshot[] snapshotRef={null};Button primary=ui.chip(video?"Выбрать серию":"Открыть главы",()->{HubWorkSnapshot value=snapshotRef[0];if(value==null){ui.chapters(url);return;}boolean browsing=value.downloads.isEmpty()&&value.position.isEmpty()&&value.local.isEmpty();if(!browsing)ui.resume(url);else if(video&&value.known.size()==1)EpisodeUi.open(activity,value.known.get(0));else ui.chapters(url);});HubTheme.button(primary,true);primary.setEnabled(true);primary.setTag("hub:work-primary");LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(0,-1,1f);pp.setMargins(0,0,ui.dp(4),0);actionRow.addView(primary,pp);
		// For video the label comes from partsLabel and no icon is added; for other works the
		// third argument to ui.chapters is true. The enabled state is read once from
		// SourceConnections when the card is built. Both buttons share the row with weight 1 and a
		// 4 dp inner margin.
		Button download=ui.chip(video?ui.partsLabel(url):"Скачать",()->ui.chapters(url,0,!video));HubTheme.button(download,false);if(!video){download.setCompoundDrawablePadding(ui.dp(6));download.setCompoundDrawablesWithIntrinsicBounds(new HubTheme.Icon(activity,"downloads",0xffedf2f2),null,null,null);}download.setTextSize(14);download.setTag("hub:work-select-downloads");download.setEnabled(SourceConnections.urlEnabled(activity,url));LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(0,-1,1f);dp.setMargins(ui.dp(4),0,0,0);actionRow.addView(download,dp);
		// Tabs go after the action row and before any section content.
		tabs(root);
		// Marks the work as a member and then rebuilds the details card so the header and menus
		// reflect the new membership.
		if(!item.optBoolean("libraryMember",true))ui.action(root,"Добавить в библиотеку",()->{ui.db.member(url);ui.details(url);});
		// Context mode stops here after binding. Full mode creates metric columns whose values
		// start as an ellipsis. The downloaded column exists only for non-video works, so
		// metricValue for that tag finds no view on video cards and does nothing.
		if(!full){bindReading(root,countSummary,readingSummary,primary,snapshotRef,video);return;}HubWorkSnapshot[] snapshots=snapshotRef;LinearLayout statistics=HubWorkCardUi.section(ui,root,"Прогресс","hub:work-statistics");LinearLayout stats=new LinearLayout(activity);statistics.addView(stats);metric(stats,video?"Серий":"Глав","…","hub:work-total");metric(stats,video?"Просмотрено":"Прочитано","…","hub:work-read");if(!video)metric(stats,"Скачано","…","hub:work-offline");
		// The tracker box appears only when the tracker passes HubTrackerPolicy, its owner equals
		// the signed-in account's user id, and access is allowed. The score is integer-divided by
		// 10, so a stored 85 displays as 8/10.
		JSONObject tracker=item.optJSONObject("tracker");if(HubTrackerPolicy.valid(tracker)&&new SkazkaAccountStore(activity).userId().equals(item.optString("trackerOwner"))&&SkazkaAccountAccess.allowed(activity,"shikimori_tracker")){LinearLayout box=HubWorkCardUi.section(ui,root,"Shikimori","hub:work-tracker");box.addView(ui.text(Localization.text(activity,"Прогресс: ")+tracker.optInt("progress")+" · "+Localization.text(activity,"Оценка: ")+tracker.optInt("score")/10+"/10",14,0xffa2b2bc));HubWorkCardUi.row(ui,box,"Статус, оценка и синхронизация Shikimori","",()->new HubPersonalListsUi(activity,ui.workCardReturn(url)).linked(tracker.optString("listId"),tracker.optString("entryId")),"hub:work-tracker-settings");}
		// The description is cleaned by descriptionText and clamped to five lines. A toggle is
		// added only past 240 characters. The array holds the button so its own click listener can
		// relabel it; the no-op action passed at creation is replaced by that listener. Each tap
		// flips between unlimited lines and five.
		LinearLayout descriptionBox=HubWorkCardUi.section(ui,root,"Описание","hub:work-description");String description=descriptionText(shared.optString("description"),shared.optString("title"));TextView body=ui.text("",15,0xffedf2f2);if(description.isEmpty())body.setText(Localization.text(activity,"Описание пока не сохранено. Обновите сведения о произведении."));else Localization.literalText(body,description);body.setTag("hub:work-description-text");body.setLineSpacing(ui.dp(3),1f);body.setMaxLines(5);body.setEllipsize(android.text.TextUtils.TruncateAt.END);descriptionBox.addView(body);if(description.length()>240){final Button[] expand={null};expand[0]=ui.chip("Читать полностью",()->{});descriptionBox.addView(expand[0],new LinearLayout.LayoutParams(-2,ui.dp(48)));expand[0].setTag("hub:work-description-toggle");expand[0].setOnClickListener(v->{boolean open=body.getMaxLines()!=Integer.MAX_VALUE;body.setMaxLines(open?Integer.MAX_VALUE:5);expand[0].setText(Localization.text(activity,open?"Свернуть":"Читать полностью"));});}
		// The card-check row picks its English or Russian text directly from the effective
		// language, not through Localization. Source rows appear only for works SourceLinkData
		// recognizes. Reading is bound after every tagged view exists. The watcher is given the
		// root's parent, and a progress refresh is fetched only for site works that are not API
		// sources, and only while online.
		LinearLayout factsBox=HubWorkCardUi.disclosure(ui,root,"Сведения о произведении","hub:work-facts");HubMetadataUi.facts(ui,factsBox,shared);HubWorkCardUi.row(ui,factsBox,"Исправить метаданные","",()->new HubMetadataUi(ui,url).show(),"hub:work-edit-metadata");if(SourceLinkData.work(url)){boolean english="en".equals(Localization.effectiveLanguage(activity));HubWorkCardUi.row(ui,factsBox,english?"Card check":"Проверка карточки",english?"Completeness, source differences and AI proposals":"Наполнение, расхождения источников и предложения ИИ",()->new HubCardQualityUi(ui,url).show(),"hub:work-card-quality");}if(SourceLinkData.work(url))sourceRows(HubWorkCardUi.disclosure(ui,root,"Источники и сопоставление","hub:work-sources"));HubWorkCardUi.disclosure(ui,root,"На устройстве","hub:work-device",box->ui.workFacts(box,url,item));LinearLayout actions=HubWorkCardUi.section(ui,root,"","hub:work-settings");HubWorkCardUi.row(ui,actions,"Действия с произведением ▾","",this::actions,"hub:work-actions");bindReading(root,countSummary,readingSummary,primary,snapshots,video);ui.watchWorkCard((View)root.getParent(),url,ui.workCardReturn(url));if(LibraryUi.siteWork(url)&&!ApiSourceUrls.site(url)&&SyncStatus.online(activity))ProgressRefresh.fetch(activity,url);}
		/**
		 * A null snapshot shows an error message and dashes. Otherwise the snapshot is stored so
		 * the primary button can use it. The position line stays hidden when the saved position
		 * key matches a known chapter's progress key; when it does not match, a local label is
		 * preferred over the formatted position. The button text depends on whether downloads, a
		 * position or a local label exist, and for video also on a single known episode.
		 */
		void bindReading(LinearLayout root,TextView counts,TextView position,Button primary,HubWorkSnapshot[] snapshotRef,boolean video){ui.workSnapshot(url,item,snapshot-> {if(snapshot==null){counts.setText(Localization.text(activity,"Не удалось получить локальные сведения"));metricValue(root,"hub:work-total","—");metricValue(root,"hub:work-read","—");metricValue(root,"hub:work-offline","—");return;}snapshotRef[0]=snapshot;int total=snapshot.reading.optInt("libraryKnownCount");int read=snapshot.reading.optInt("libraryReadCount");if(total>0)Localization.formattedText(counts,video?"Просмотрено серий: {read} из {total}":"Прочитано {read} из {total} глав","read",read,"total",total);else counts.setText(Localization.text(activity,video?"Серии ещё не обновлены":"Главы ещё не обновлены"));String key=ReadOrder.key(snapshot.position);boolean visible=false;for(JSONObject chapter:snapshot.known)if(!key.isEmpty()&&key.equals(LibraryUi.progressKey(chapter))){visible=true;break;}if(!visible&&(!snapshot.local.isEmpty()||!snapshot.position.isEmpty())){position.setText(Localization.text(activity,!snapshot.local.isEmpty()?snapshot.local:LibraryUi.progressLabel(snapshot.position)));position.setVisibility(View.VISIBLE);}else position.setVisibility(View.GONE);String action=video?(snapshot.position.isEmpty()&&snapshot.local.isEmpty()&&snapshot.downloads.isEmpty()?(snapshot.known.size()==1?"Смотреть":"Выбрать серию"):"Продолжить просмотр"):(snapshot.downloads.isEmpty()&&snapshot.position.isEmpty()&&snapshot.local.isEmpty()?"Открыть главы":"Продолжить");primary.setText(Localization.text(activity,action));
// Kept enabled on every update, so the button never stays disabled after a rebind.
primary.setEnabled(true);
// When the total is unknown but a position exists, the read metric shows the bookmark label
// instead of a dash. The offline metric is the download count, which is zero when nothing is
// downloaded.
metricValue(root,"hub:work-total",total>0?String.valueOf(total):"—");metricValue(root,"hub:work-read",total>0?String.valueOf(read):(!snapshot.position.isEmpty()?Localization.text(activity,"до закладки"):"—"));metricValue(root,"hub:work-offline",String.valueOf(snapshot.downloads.size()));
 });}void metricValue(View root,String tag,String value){TextView view=(TextView)root.findViewWithTag(tag);if(view==null)return;view.setText(value);HubTheme.linearTextSize(view,value.length()>5?14:21);if(view.getParent()instanceof ViewGroup){ViewGroup group=(ViewGroup)view.getParent();group.setContentDescription(((TextView)group.getChildAt(1)).getText()+": "+value);}}
 /**
  * Builds the header in context mode, then the preview. The watcher's return action rebuilds the
  * preview rather than the details, and the refresh conditions match the full card's.
  */
 void chapterPreview(LinearLayout root){show(root,false);preview(root);ui.watchWorkCard((View)root.getParent(),url,()->ui.chapterPreview(url));if(LibraryUi.siteWork(url)&&!ApiSourceUrls.site(url)&&SyncStatus.online(activity))ProgressRefresh.fetch(activity,url);}
/**
 * A tab is selected when its id equals the section. The details tab also matches "main", and the
 * chapters tab also matches "preview" and "selection"; for example, section "preview" highlights
 * the middle tab. The selected tab gets a 2 dp base width on top of its weight and extra padding,
 * so it is slightly wider. The divider's bottom margin follows the same 1.5 font-scale threshold
 * as the header.
 */
void tabs(LinearLayout root){LinearLayout row=new LinearLayout(activity);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,0,0,ui.dp(6));row.setTag("hub:work-tabs");row.setBaselineAligned(false);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.setMargins(0,0,0,0);root.addView(row,rp);String[]names={"Сведения",ui.partsLabel(url),"История"};String[]ids={"details","chapters","history"};String[]tags={"hub:work-show-details","hub:work-show-chapters","hub:work-show-history"};Runnable[]actions={()->ui.details(url),()->ui.chapterPreview(url),()->ui.history(url)};for(int i=0;i<3;i++){Button tab=ui.chip(names[i],actions[i]);HubTheme.textButton(tab);boolean selected=ids[i].equals(section)||(ids[i].equals("details")&&section.equals("main"))||(ids[i].equals("chapters")&&(section.equals("preview")||section.equals("selection")));HubTheme.touchBackground(tab,selected?0xff243e3a:0xff10171c,12);HubTheme.text(tab,0xffedf2f2);tab.setPadding(ui.dp(selected?13:12),ui.dp(selected?9:8),ui.dp(selected?13:12),ui.dp(selected?9:8));tab.setSelected(selected);tab.setTag(tags[i]);HubTheme.linearTextSize(tab,14);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(selected?ui.dp(2):0,-2,1);p.setMargins(i==0?0:ui.dp(4),0,i==2?0:ui.dp(4),0);row.addView(tab,p);}View divider=new View(activity);divider.setTag("hub:work-tabs-divider");HubTheme.background(divider,0x01000005);LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(-1,ui.dp(1));dp.bottomMargin=ui.dp(activity.getResources().getConfiguration().fontScale>1.5f?16:12);root.addView(divider,dp);}
		/**
		 * A placeholder shows until the snapshot arrives and is then cleared. On failure it offers
		 * a retry that rebuilds the whole preview.
		 */
		void preview(LinearLayout root){LinearLayout loading=new LinearLayout(activity);loading.setOrientation(LinearLayout.VERTICAL);root.addView(loading);ui.label(loading,"Подсчёт…",14,0xffa2b2bc);ui.workSnapshot(url,item,snapshot-> {loading.removeAllViews();if(snapshot==null){ui.label(loading,"Не удалось получить локальные сведения",14,0xffffcf8c);ui.action(loading,"Повторить",()->ui.chapterPreview(url));return;}previewReady(loading,snapshot);});}
		/**
		 * Video works list up to the first four known episodes and skip the filters. Otherwise a
		 * filter chip stores its mode and rebuilds the preview. removeIf keeps only downloaded
		 * rows for one mode, only completed rows for another, drops completed rows for unread, and
		 * keeps everything otherwise. The four-row window starts one row before the current
		 * chapter, clamped to fit: with 10 rows and the current at index 9, start = min(8, 6) = 6.
		 * If the current chapter is not found, the window starts at 0.
		 */
		void previewReady(LinearLayout loading,HubWorkSnapshot snapshot){if(EpisodeUi.video(url)){List<JSONObject>preview=snapshot.known;LinearLayout panel=new LinearLayout(activity);panel.setOrientation(LinearLayout.VERTICAL);panel.setTag("hub:work-chapters-preview");loading.addView(panel);for(JSONObject chapter:preview.subList(0,Math.min(4,preview.size())))ui.navigationRow(panel,EpisodeTitle.heading(chapter.optString("url"),chapter.optString("title")),"Смотреть",()->EpisodeUi.open(activity,chapter));if(preview.isEmpty())ui.label(panel,"Серии пока не получены. Обновите список или откройте произведение на сайте.",14,0xffa2b2bc);allChapters(loading);return;}final Map<String,JSONObject>downloads=snapshot.downloads;final Map<String,JSONObject>queued=snapshot.queued;List<JSONObject>source=LibraryUi.displayChapters(snapshot.known,downloads,queued,snapshot.position);final Set<String>completed=snapshot.completed;HubActionRow filterRow=new HubActionRow(activity);filterRow.setPadding(0,0,0,ui.dp(activity.getResources().getConfiguration().fontScale>1.5f?16:12));loading.addView(filterRow);for(String mode:new String[]{"Все","Непрочитанные","Скачанные"}){Button item=ui.chip(mode,()->{ui.setChapterFilter(mode);ui.chapterPreview(url);});HubTheme.filterChip(item,mode.equals(ui.chapterFilter));filterRow.addView(item,new ViewGroup.LayoutParams(-2,-2));}source.removeIf(c->ui.chapterFilter.equals("Скачанные")?!downloads.containsKey(LibraryUi.contentKey(c)):ui.chapterFilter.equals("Дочитанные")?!completed.contains(LibraryUi.progressKey(c)):ui.chapterFilter.equals("Непрочитанные")&&completed.contains(LibraryUi.progressKey(c)));if(ui.descending)java.util.Collections.reverse(source);String current=ReadOrder.key(snapshot.position);int start=0;for(int i=0;i<source.size();i++)if(current.equals(LibraryUi.progressKey(source.get(i)))){start=Math.max(0,Math.min(i-1,source.size()-4));break;}
		// Each row looks up its downloaded record and its queue entry by content key, while read
		// state uses the separate progress key.
		LinearLayout preview=new LinearLayout(activity);preview.setOrientation(LinearLayout.VERTICAL);preview.setTag("hub:work-chapters-preview");loading.addView(preview);List<JSONObject>visible=source.subList(start,Math.min(source.size(),start+4));String selectedPosition=snapshot.position;for(int j=0;j<visible.size();j++){JSONObject chapter=visible.get(j);String id=LibraryUi.contentKey(chapter);JSONObject downloaded=downloads.get(id);JSONObject progress=queued.get(id);boolean read=completed.contains(LibraryUi.progressKey(chapter));
		// A downloaded chapter opens from local storage, with a notice if the stored file is gone.
		// A chapter that is neither downloaded nor queued is checked for downloadability, then
		// enqueued alone and the queue is shown. A queued chapter just shows the queue.
		Runnable open=()->{if(downloaded!=null){JSONObject local=activity.contentStore.find(downloaded.optString("id"));if(local!=null)ui.openChapterFile(local);else activity.toast("Скачанная глава уже удалена");}else if(progress==null){if(!LibraryUi.downloadable(chapter)){activity.toast("Доступно только сохранённое содержимое");return;}activity.enqueue(new JSONArray().put(chapter));ui.queue();}else ui.queue();};
		// For a queued, not-yet-downloaded chapter in the error state, a retry is sent only when
		// DownloadsUi offers the retry action; the queue is shown in every queued case. All other
		// rows fall through to open.
		Runnable primaryAction=()->{if(downloaded==null&&progress!=null){String actionLabel=progress.optString("state").equals("error")?DownloadsUi.rowState(activity,progress).action:"";if(actionLabel.equals("Повторить"))DownloadQueue.controlUrl(activity,progress.optString("url"),"retry");ui.queue();return;}open.run();};
		// The content kind comes from the downloaded record when one exists, otherwise from the
		// work item. The empty message tells apart having no chapters at all from a filter that
		// removed them all. The all-chapters button resets the filter to show everything before
		// opening the full list, and it adjusts the layout params created by ui.action to set its
		// top margin.
		HubChapterRow row=new HubChapterRow(ui);ContentKind kind=ContentDescriptor.from(downloaded==null?item:downloaded).kind;row.bind(chapter,downloaded,progress,selectedPosition,read,kind,j==visible.size()-1,open,primaryAction,()->ui.chapterDownloadMenu(chapter,downloaded,progress));row.setTag("hub:work-chapter:"+chapter.optString("url"));preview.addView(row,new LinearLayout.LayoutParams(-1,-2));}if(source.isEmpty())ui.label(preview,snapshot.known.isEmpty()?"Глав пока нет. Обновите список через действия с произведением.":"Нет глав по выбранному фильтру.",14,0xffa2b2bc);allChapters(loading);}void allChapters(LinearLayout root){Button all=ui.action(root,EpisodeUi.video(url)?"Все серии":"Все главы",()->{ui.setChapterFilter("Все");ui.chapters(url);});HubTheme.textButton(all);all.setTag("hub:work-show-all-chapters");LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)all.getLayoutParams();p.topMargin=ui.dp(activity.getResources().getConfiguration().fontScale>1.5f?16:12);all.setLayoutParams(p);}
		/**
		 * The value text drops from 21 to 14 when it is longer than five characters, the same rule
		 * metricValue applies on updates. metricValue reads child index 1 as the label, which
		 * matches the order the children are added here. quick adds an equal-weight chip with a 48
		 * dp minimum height.
		 */
		void metric(LinearLayout root,String label,int value,String tag){metric(root,label,String.valueOf(value),tag);}void metric(LinearLayout root,String label,String value,String tag){LinearLayout column=new LinearLayout(activity);column.setOrientation(LinearLayout.VERTICAL);column.setPadding(0,0,ui.dp(8),0);root.addView(column,new LinearLayout.LayoutParams(0,-2,1));TextView number=ui.text(value,value.length()>5?14:21,0xffedf2f2);number.setTypeface(android.graphics.Typeface.create("sans-serif-medium",android.graphics.Typeface.NORMAL));number.setTag(tag);column.addView(number);column.addView(ui.text(Localization.text(activity,label),12,0xffa2b2bc));column.setContentDescription(Localization.text(activity,label)+": "+value);}Button quick(LinearLayout root,String label,Runnable action){Button b=ui.chip(label,action);b.setMinHeight(ui.dp(48));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(ui.dp(2),ui.dp(3),ui.dp(2),0);root.addView(b,p);return b;}
		/**
		 * sourceRows checks SourceLinkData again, so it adds nothing for unlinked works even when
		 * called directly. copyLine gives every identity line the same 7 dp top spacing.
		 */
		void sources(){new HubWorkEditionsUi(ui,url,section).show();}void sourceRows(LinearLayout content){if(!SourceLinkData.work(url))return;HubWorkCardUi.row(ui,content,"Общий каталог","Другие подтверждённые источники произведения",()->new GlobalWorkUi(activity,url,ui.workCardReturn(url)).show(),"hub:work-catalog");HubWorkCardUi.row(ui,content,"Связанные источники и история","Подтвердить соответствия и продолжить на другом источнике",()->new SourceLinksUi(activity,ui.workCardReturn(url)).work(url),"hub:work-links");}void copyLine(LinearLayout parent,TextView line){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=ui.dp(7);parent.addView(line,p);}
		/**
		 * The runnables are passed in the same order as the four options. The first option either
		 * opens categories or adds the work to the library, depending on membership. The refresh
		 * option forces a catalog refresh for site works and otherwise just rebuilds the details.
		 */
		void actions(){String[]options={item.optBoolean("libraryMember",true)?"Категория и списки":"Добавить в библиотеку","История чтения","Издания и связи","Обновить сведения"};for(int index=0;index<options.length;index++)options[index]=Localization.text(activity,options[index]);ui.choices(Localization.text(activity,"Действия произведения"),options,()->{if(item.optBoolean("libraryMember",true))ui.category(url);else{ui.db.member(url);ui.details(url);}},()->ui.history(url),this::sources,()->{if(LibraryUi.siteWork(url))activity.catalog.refresh(url,true);else ui.details(url);});}
		/**
		 * Labels and actions are appended in pairs so their indexes stay aligned when the
		 * site-only refresh and open-on-site entries are skipped.
		 */
		void extra(){java.util.List<String>labels=new java.util.ArrayList<>();java.util.List<Runnable>actions=new java.util.ArrayList<>();if(LibraryUi.siteWork(url)){labels.add(EpisodeUi.video(url)?"Обновить сведения и серии":"Обновить сведения и главы");actions.add(()->activity.catalog.refresh(url,true));}labels.add("Изменить категорию");actions.add(()->ui.category(url));labels.add("Уведомления произведения");actions.add(()->HubNotificationSettings.work(activity,url,ui.workCardReturn(url)));labels.add("Исправить метаданные");actions.add(()->new HubMetadataUi(ui,url).show());if(LibraryUi.siteWork(url)){labels.add("Открыть на сайте");actions.add(()->activity.showSite(url));}String[]options=new String[labels.size()];for(int index=0;index<options.length;index++)options[index]=Localization.text(activity,labels.get(index));ui.choices(Localization.text(activity,"Произведение"),options,actions.toArray(new Runnable[0]));}
}
