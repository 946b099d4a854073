/*
 * Decides whether two works from different sources are the same title and translates chapter
 * positions between them. identity compares kind and normalized titles under each source's
 * SourceMatchingRules. numbering builds per-variant maps from chapter number to chapter and
 * demands enough overlap. mapped picks the target chapter for a source chapter URL: stored chapter
 * matches come first, then numbering lookup, otherwise SourceLinkData's own mapping. Wherever the
 * two sources' thresholds differ, the stricter one applies.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceWorkMatch {
    /**
     * Copies only a fixed set of descriptive and link fields, leaving chapter lists and every
     * other key out; keys missing from work stay missing.
     */
    static JSONObject compact(JSONObject work) {
        JSONObject result=new JSONObject();
        try {
            for(String key:new String[]{"url","title","kind","category","libraryMember","hiddenFromLibrary",
        "chapterListComplete","updatedAt","alternativeTitles","sourceLinks","sourceLinksOwner",
        "sourceChapterMatches","sourceChapterMatchesOwner"})
        if(work.has(key))result.put(key,work.get(key));
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Applies SourceLinkData.titleKey, turns ё into е, and replaces each run of punctuation or
     * separators with one space before trimming.
     */
    static String name(String title) {
        return SourceLinkData.titleKey(title).replace('ё','е').replaceAll("[\\p{P}\\p{Z}]+"," ").trim();
    }

    /**
     * Returns the title plus at most the first 64 alternative titles, normalized by the work's
     * rules, with empty names dropped and duplicates removed in insertion order.
     */
    static Set<String> names(JSONObject work) {
        Set<String> result=new LinkedHashSet<>();
        SourceMatchingRules rules=SourceMatchingRules.forWork(work);
        String title=rules.name(work.optString("title"));
        if(!title.isEmpty())result.add(title);
        JSONArray alternatives=work.optJSONArray("alternativeTitles");
        if(alternatives!=null)for(int i=0;i<Math.min(64,alternatives.length());i++){
        String value=rules.name(alternatives.optString(i));
        if(!value.isEmpty())result.add(value);
        }
        return result;
    }

    /**
     * True only for work URLs from different sources with the same known kind that share at least
     * the larger minNames; for example, minNames of 1 and 2 require two shared names.
     */
    static boolean identity(JSONObject first, JSONObject second) {
        String firstUrl=first.optString("url"),secondUrl=second.optString("url");
        if(!SourceLinkData.work(firstUrl)||!SourceLinkData.work(secondUrl)||SourceLinkData.source(firstUrl).equals(SourceLinkData.source(secondUrl)))return false;
        String kind=HubTaxonomy.type(first.optString("kind"));
        if("unknown".equals(kind)||!kind.equals(HubTaxonomy.type(second.optString("kind"))))return false;
        Set<String> shared=names(first);
        shared.retainAll(names(second));
        // The stricter of both sources' title rules applies.
        return shared.size()>=Math.max(SourceMatchingRules.forWork(first).minNames,
        SourceMatchingRules.forWork(second).minNames);
    }

    /**
     * Chooses the chapter-URL variant from this work's own numbered chapters.
     */
    static String variant(JSONObject work,String preferredUrl) {
        Set<String> variants=new LinkedHashSet<>();
        JSONArray chapters=work.optJSONArray("chapters");
        if(chapters!=null)for(int i=0;i<chapters.length();i++){
        JSONObject chapter=chapters.optJSONObject(i);
        if(chapter==null)continue;
        String url=chapter.optString("url");
        ReadOrder.Point point=ReadOrder.point(url);
        if(point!=null&&work.optString("url").equals(point.work)&&point.number!=null)
        variants.add(SourceLinkData.variant(url));
        }
        // If the preferred URL's variant appears among them, it wins.
        if(!preferredUrl.isEmpty()&&variants.contains(SourceLinkData.variant(preferredUrl)))
            return SourceLinkData.variant(preferredUrl);
        // Otherwise the empty variant wins, then a lone variant. With "a" and "b", or with no
        // numbered chapters, the result is null.
        return variants.contains("")?"":variants.size()==1?variants.iterator().next():null;
    }

    /**
     * 10.0 becomes "10" and 12.50 becomes "12.5"; toPlainString keeps 1E+1 from appearing.
     */
    static String number(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Returns null when the variant is null, the list is not marked complete, or the chapters are
     * missing or exceed 100,000. Chapters without a volume or number, or from another work or
     * variant, are skipped.
     */
    static NavigableMap<BigDecimal,JSONObject> index(JSONObject work,String variant) {
        if(variant==null||!work.optBoolean("chapterListComplete"))return null;
        JSONArray chapters=work.optJSONArray("chapters");
        if(chapters==null||chapters.length()>100_000)return null;
        NavigableMap<BigDecimal,JSONObject> result=new TreeMap<>();
        for(int i=0;i<chapters.length();i++){
        JSONObject chapter=chapters.optJSONObject(i);
        if(chapter==null)continue;
        String url=chapter.optString("url");
        ReadOrder.Point point=ReadOrder.point(url);
        if(point==null||point.volume==null||point.number==null||
        !work.optString("url").equals(point.work)||!variant.equals(SourceLinkData.variant(url)))continue;
        // Volume is not part of the key, and 1 and 1.0 share a key. Two different URLs with one
        // number void the whole index; the same URL listed twice is tolerated.
        JSONObject previous=result.putIfAbsent(point.number,chapter);
        if(previous!=null&&!previous.optString("url").equals(url))return null;
        }
        return result;
    }

    static boolean numbering(JSONObject source,String sourceVariant,JSONObject target,String targetVariant) {
        NavigableMap<BigDecimal,JSONObject> sourceNumbers=index(source,sourceVariant);
        NavigableMap<BigDecimal,JSONObject> targetNumbers=index(target,targetVariant);
        SourceMatchingRules sourceRules=SourceMatchingRules.forWork(source);
        SourceMatchingRules targetRules=SourceMatchingRules.forWork(target);
        int requiredShared=Math.max(sourceRules.minSharedChapters,targetRules.minSharedChapters);
        int overlapPercent=Math.max(sourceRules.overlapPercent,targetRules.overlapPercent);
        if(sourceNumbers==null||targetNumbers==null||sourceNumbers.size()<requiredShared||
        targetNumbers.size()<requiredShared)return false;
        int shared=0;
        for(BigDecimal number:sourceNumbers.keySet())if(targetNumbers.containsKey(number))shared++;
        // Shared numbers must reach requiredShared and overlapPercent of the smaller index: 200
        // and 150 chapters at 80 percent need at least 120. The long product avoids int overflow.
        return shared>=requiredShared&&shared*100L>=(long)Math.min(sourceNumbers.size(),
        targetNumbers.size())*overlapPercent;
    }

    /**
     * Number lookup is trusted only for a confirmed, numberingConfirmed link pointing at this
     * target whose stored variants still pass numbering.
     */
    static boolean sameNumbers(JSONObject source,JSONObject target,JSONObject link) {
        return link.optBoolean("confirmed")&&link.optBoolean("numberingConfirmed")&&
        target.optString("url").equals(link.optString("work"))&&
        numbering(source,link.optString("sourceVariant"),target,link.optString("targetVariant"));
    }

    /**
     * Stored final matches for the target go to SourceChapterData. A source URL in another variant
     * maps to nothing, and without confirmed numbering SourceLinkData.mappedChapter decides.
     */
    static JSONObject mapped(String sourceUrl,JSONObject link,JSONObject source,JSONObject target) {
        JSONArray finalMatches=source.optJSONArray("sourceChapterMatches");
        if(finalMatches!=null)for(int i=0;i<finalMatches.length();i++){
        JSONObject match=finalMatches.optJSONObject(i);
        if(match!=null&&target.optString("url").equals(match.optString("targetWork")))
            return SourceChapterData.mapped(sourceUrl,link,source,target);
        }
        if(!SourceLinkData.variant(sourceUrl).equals(link.optString("sourceVariant")))return null;
        if(!sameNumbers(source,target,link))
            return SourceLinkData.mappedChapter(sourceUrl,link,target.optJSONArray("chapters"));
        ReadOrder.Point point=ReadOrder.point(sourceUrl);
        if(point==null||point.number==null||!source.optString("url").equals(point.work))return null;
        NavigableMap<BigDecimal,JSONObject> sourceNumbers=index(source,link.optString("sourceVariant"));
        NavigableMap<BigDecimal,JSONObject> targetNumbers=index(target,link.optString("targetVariant"));
        // Both indexes are non-null here, because sameNumbers just built them from the same
        // inputs; the number must belong to this very chapter URL.
        JSONObject sourceChapter=sourceNumbers.get(point.number);
        if(sourceChapter==null||!UrlPolicy.chapterUrl(sourceUrl).equals(
        UrlPolicy.chapterUrl(sourceChapter.optString("url"))))return null;
        // Takes the greatest target number not above the source's: source 12.5 with targets 12 and
        // 13 gives 12, and a number below every target gives null.
        Map.Entry<BigDecimal,JSONObject> entry=targetNumbers.floorEntry(point.number);
        return entry==null?null:entry.getValue();
    }

    /**
     * Returns the sign of comparing the two chapter numbers, or null if either URL has no parsed
     * number.
     */
    static Integer compareNumbers(String first,String second) {
        ReadOrder.Point left=ReadOrder.point(first),right=ReadOrder.point(second);
        return left==null||right==null||left.number==null||right.number==null?null:left.number.compareTo(right.number);
    }

    private SourceWorkMatch() {}
}
