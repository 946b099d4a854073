/*
 * Builds the screen for hand-editing a work's title, genres, authors, type and release status, and
 * renders the read-only facts block for a work record. show() reads the stored "work:" record and
 * fills the inputs; saving or resetting calls persist(), which rewrites the stored record's
 * override fields on a background executor. It then posts back to the main handler to reopen the
 * details screen or show an error. The saving flag is the only mutable state, and it blocks a
 * second persist until the first has posted its result. The static helpers format arrays and
 * statuses for facts().
 */
package me.zaza.reader;

import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubMetadataUi {
    final LibraryUi ui;
    final String url;
    /**
     * Set when persist starts and cleared only in the posted main-handler callback, so taps made
     * while a write is in flight are ignored.
     */
    boolean saving;
    HubMetadataUi(LibraryUi ui, String url) { this.ui = ui; this.url = url; }
    void show() {
        JSONObject work = ui.db.get("work:" + url);
        LinearLayout c = ui.screen("Исправить метаданные", "Ваши исправления сохраняются при обновлении с сайта. Исходные данные остаются отдельно.");
        ui.setBack(() -> ui.details(url));
        HubLibraryRuleUi rules = new HubLibraryRuleUi(ui);
        EditText title = rules.input(c, "Название", work.optString("title"));
        EditText genres = rules.input(c, "Жанры через запятую", join(HubTaxonomy.strings(work.opt("genres"))));
        EditText authors = rules.input(c, "Авторы через запятую", join(HubTaxonomy.strings(work.opt("authors"))));
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        String[] typeValues = HubTaxonomy.TYPES;
        String[] typeLabels=new String[typeValues.length]; int typeIndex=0;
        // The type spinner starts on the position in TYPES that matches the work's current type,
        // and on position 0 when nothing matches. For example, a work whose type equals TYPES[2]
        // preselects the third label.
        for (int i=0;i<typeValues.length;i++){ typeLabels[i]=HubTaxonomy.typeLabel(typeValues[i],"en".equals(Localization.effectiveLanguage(ui.activity))); if(typeValues[i].equals(HubWorkModel.type(work)))typeIndex=i; }
        Spinner type = rules.spinner(c, "Тип произведения", typeLabels, typeIndex);
        String[] statusValues = {"ongoing", "completed", "hiatus", "cancelled", "unknown"};
        String[] statusLabels = {"Продолжается", "Завершено", "Приостановлено", "Отменено", "Неизвестный статус"};
        for(int i=0;i<statusLabels.length;i++) statusLabels[i]=Localization.text(ui.activity, statusLabels[i]);
        // Stored statuses map to spinner positions by their order in statusValues, and a missing
        // status is read as "unknown". For example, "hiatus" selects position 2.
        Spinner status = rules.spinner(c, "Статус выпуска", statusLabels, Arrays.asList(statusValues).indexOf(work.optString("publicationStatus", "unknown")));
        ui.label(c, "Это сведения о произведении. Личный статус чтения и коллекции здесь не меняются.", 14, -6114628);
        // A title that is blank after trimming is rejected before any write. Genres and authors
        // may be empty.
        ui.primary(c, "Сохранить исправления", () -> { String value = title.getText().toString().trim(); if(value.isEmpty()){ui.activity.toast("Укажите название");return;}
            // The spinner positions are turned back into stored values through the same arrays
            // that built the labels, so labels and values must stay in the same order. A failure
            // while building the JSON shows a toast, and persist is never reached.
            try { persist(work, new JSONObject().put("title", value).put("kind", HubTaxonomy.TYPES[type.getSelectedItemPosition()]).put("genres", HubTaxonomy.strings(genres.getText().toString())).put("authors", HubTaxonomy.strings(authors.getText().toString())).put("publicationStatus", statusValues[status.getSelectedItemPosition()]), false); } catch(Exception ignored){ui.activity.toast("Не удалось сохранить исправления");}});
        // Sends an empty object with reset set, which clears the overrides and the manual
        // timestamp instead of merging.
        ui.action(c, "Вернуть сведения источника", () -> persist(work, new JSONObject(), true));
    }
    /**
     * The account, owner and open generation are captured before the background write, so any
     * later switch of account or screen can be detected.
     */
    void persist(JSONObject work, JSONObject submitted, boolean reset) { if(saving)return; saving=true; String account=ReaderStateWrites.identity(ui.activity), owner=HubPersonalSync.owner(ui.activity); long generation=ui.activity.openGeneration;
        ReaderStateWrites.EXEC.execute(() -> { String error=""; try { synchronized(LocalState.LOCK){ ui.db.transaction(() -> {
            // Checked inside the lock and transaction, so nothing is written for an account that
            // changed after the tap.
            if(!account.equals(ReaderStateWrites.identity(ui.activity)) || !owner.equals(HubPersonalSync.owner(ui.activity)))throw new IOException("account_changed");
            // Re-reads the stored record instead of trusting the one passed in, because it may
            // have changed since the screen opened. Overrides left by a different non-guest owner
            // are dropped from the merge base, so they never blend with this owner's edits. Reset
            // removes metadataManualAt, and a save stamps it with the current time.
            JSONObject current=ui.db.get("work:"+url); JSONObject effective=new JSONObject(current.toString()); String old=current.optString("metadataOverrideOwner"); if(!old.isEmpty()&&!old.equals("guest")&&!old.equals(owner))effective.put("metadataOverrides", new JSONObject()); current.put("metadataOverrideOwner", owner).put("metadataOverrides", reset ? new JSONObject() : HubWorkModel.manualOverrides(effective, work, submitted)); if(reset)current.remove("metadataManualAt");else current.put("metadataManualAt", System.currentTimeMillis());
            // Checked again just before the put, because computing the overrides happens between
            // the two checks.
            if(!account.equals(ReaderStateWrites.identity(ui.activity)) || !owner.equals(HubPersonalSync.owner(ui.activity)))throw new IOException("account_changed");
            // The result is applied on the main handler. It navigates or shows a toast only if the
            // activity is still alive, the same screen generation is open and the account is
            // unchanged. The saving flag is cleared in every case.
            ui.db.put("work:"+url, current); }); } } catch(Exception reason){error="en".equals(Localization.effectiveLanguage(ui.activity))?"Could not save metadata":"Не удалось сохранить исправления";SkazkaReporter.error(ui.activity,"metadata",reason,"metadata_edit");} String finalError=error; ui.activity.handler.post(() -> { saving=false; if(!ui.activity.isDestroyed()&&generation==ui.activity.openGeneration&&account.equals(ReaderStateWrites.identity(ui.activity))){ if(finalError.isEmpty())ui.details(url); else ui.activity.toast(finalError); } }); }); }
    /**
     * Normalizes the raw value through HubTaxonomy.publication, then maps it to a fixed label. Any
     * value other than the four known statuses gets the unknown label.
     */
    static String statusLabel(String source){ String status=HubTaxonomy.publication(source,false); return status.equals("completed")?"Завершено":status.equals("ongoing")?"Продолжается":status.equals("hiatus")?"Приостановлено":status.equals("cancelled")?"Отменено":"Неизвестный статус"; }
    /**
     * Returns an empty string for an empty array. Elements that are not strings are converted with
     * optString.
     */
    static String join(JSONArray values) { List<String> items = new ArrayList<>(); for (int i=0; i<values.length(); i++) items.add(values.optString(i)); return String.join(", ", items); }
    /**
     * Each genre is labelled by its taxonomy id, and the original text is passed along with it.
     */
    static String localizedGenres(LibraryUi ui, JSONArray genres) { List<String> items = new ArrayList<>(); for (int i=0; i<genres.length(); i++) { String original = genres.optString(i); items.add(HubTaxonomy.genreLabel(HubTaxonomy.genreId(original), original, "en".equals(Localization.effectiveLanguage(ui.activity)))); } return String.join(", ", items);
    } static void facts(LibraryUi ui, LinearLayout c, JSONObject work) { facts(ui, c, work, true); }
    /**
     * Tags are dropped when their genre id matches a listed genre, so a tag "fantasy" beside the
     * genre "Fantasy" shows once if both give the same id. Authors who also appear as writers or
     * artists are hidden, unless an "authors" override exists. Legacy creators are shown only when
     * they match none of the authors, writers or artists, compared after folding.
     */
    static void facts(LibraryUi ui, LinearLayout c, JSONObject work, boolean status) { JSONArray genres=HubTaxonomy.strings(work.opt("genres")),tags=HubTaxonomy.strings(work.opt("tags")),authorsOnly=HubTaxonomy.strings(work.opt("authors")),writers=HubTaxonomy.strings(work.opt("writers")),artists=HubTaxonomy.strings(work.opt("artists")); HubWorkCardUi.fact(ui,c,"Жанры",localizedGenres(ui,genres)); Set<String>GI=new HashSet<>();for(int i=0;i<genres.length();i++)GI.add(HubTaxonomy.genreId(genres.optString(i))); JSONArray plainTags=new JSONArray();for(int i=0;i<tags.length();i++)if(!GI.contains(HubTaxonomy.genreId(tags.optString(i))))plainTags.put(tags.optString(i)); HubWorkCardUi.fact(ui,c,"Теги",join(plainTags)); boolean authorOverride=work.optJSONObject("metadataOverrides")!=null&&work.optJSONObject("metadataOverrides").has("authors"); Set<String>RoleSpecific=new HashSet<>(HubLibraryFilters.values(writers)); RoleSpecific.addAll(HubLibraryFilters.values(artists)); JSONArray auth=new JSONArray();for(int i=0;i<authorsOnly.length();i++)if(authorOverride||!RoleSpecific.contains(HubTaxonomy.folded(authorsOnly.optString(i))))auth.put(authorsOnly.optString(i)); HubWorkCardUi.fact(ui,c,"Авторы",join(auth)); HubWorkCardUi.fact(ui,c,"Сценарист",join(writers)); HubWorkCardUi.fact(ui,c,"Художник",join(artists)); RoleSpecific.addAll(HubLibraryFilters.values(authorsOnly)); JSONArray legacyCreators=HubTaxonomy.strings(work.opt("creators")),onlyCreators=new JSONArray();for(int i=0;i<legacyCreators.length();i++)if(!RoleSpecific.contains(HubTaxonomy.folded(legacyCreators.optString(i))))onlyCreators.put(legacyCreators.optString(i)); HubWorkCardUi.fact(ui,c,"Создатели",join(onlyCreators));
        HubWorkCardUi.fact(ui, c, "Выпуск", work.optString("releaseDate"));
        // When publicationStatus is empty, the completed flag decides the status. Translation
        // status appears only when it normalizes to something other than unknown. Formats whose
        // known type equals the work's own type are left out, so only the other formats are
        // listed.
        if (status && !HubWorkCardUi.publication(ui, work).isEmpty()) { String rawStatus = work.optString("publicationStatus"); HubWorkCardUi.uiFact(ui, c, "Статус выпуска", statusLabel(HubTaxonomy.publication(rawStatus, rawStatus.isEmpty() && work.optBoolean("completed")))); } if (work.has("translationStatus") && !HubTaxonomy.publication(work.optString("translationStatus"), false).equals("unknown")) HubWorkCardUi.uiFact(ui, c, "Статус перевода", statusLabel(work.optString("translationStatus"))); HubWorkCardUi.fact(ui, c, "Возраст", Localization.text(ui.activity,work.optString("ageRating"))); String language=work.optString("language"); if(!language.equals("unknown"))HubWorkCardUi.fact(ui,c,"Язык",Localization.text(ui.activity,language)); HubWorkCardUi.fact(ui, c, "Издатели", join(HubTaxonomy.strings(work.opt("publishers")))); HubWorkCardUi.fact(ui, c, "Переводчики", join(HubTaxonomy.strings(work.opt("translators")))); JSONArray otherFormats=new JSONArray();JSONArray sourceFormats=HubTaxonomy.strings(work.opt("formats"));for(int i=0;i<sourceFormats.length();i++){String format=sourceFormats.optString(i);if(!HubTaxonomy.type(format).equals("unknown")&&HubTaxonomy.type(format).equals(HubWorkModel.type(work)))continue;otherFormats.put(format);}HubWorkCardUi.fact(ui,c,"Формат",join(otherFormats));
        // Alternative titles equal to the main title after folding are skipped. Each remaining
        // title becomes a copyable text view whose key carries its index. The marker line appears
        // only when at least one override is stored.
        JSONArray alternatives=HubTaxonomy.strings(work.opt("alternativeTitles"));JSONArray onlyAlternatives=new JSONArray();for(int i=0;i<alternatives.length();i++)if(!HubTaxonomy.folded(alternatives.optString(i)).equals(HubTaxonomy.folded(work.optString("title"))))onlyAlternatives.put(alternatives.optString(i)); if(onlyAlternatives.length()>0){ ui.label(c,"Дополнительные названия",12,-6114628); for(int i=0;i<onlyAlternatives.length();i++){String alternative=onlyAlternatives.optString(i);TextView copy=ui.text("",14,-1182990);Localization.literalText(copy,alternative);copy.setMaxLines(Integer.MAX_VALUE);HubTheme.lineBox(copy,1.35f);HubTitleCopy.add(ui,c,copy,alternative,true,"hub:work-copy-alternative:"+i);} } if(work.optJSONObject("metadataOverrides")!=null&&work.optJSONObject("metadataOverrides").length()>0)ui.label(c,"Есть ручные исправления",12,-6496565); }
}
