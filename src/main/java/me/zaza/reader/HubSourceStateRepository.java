/*
 * Builds a per-source status snapshot for display and records the outcome of recent source
 * requests so that snapshot can report health. observed stores the latest success or failure per
 * scope key in a shared, size-capped, insertion-ordered map guarded by its own monitor, then
 * signals a change for that provider. read gathers package, policy, selection, account, session
 * and connectivity data, looks up the observation for the current scope and folds everything into
 * a Snapshot. A Version captured at read time lets callers ask later whether any input has since
 * changed.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.source.SourceCapability;
import com.talnotia.skazka.source.SourceConnectionState;
import com.talnotia.skazka.source.SourceResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class HubSourceStateRepository {
    /**
     * Keyed by scope key and holding at most 32 entries. Insertion order lets observed evict the
     * oldest entry first, and all access synchronizes on this map itself.
     */
    private static final Map<String,Observation> observations=new LinkedHashMap<>();

    /**
     * Fingerprint of every input a snapshot depends on. A missing package becomes an empty hash
     * and a missing account becomes session 0, so absence compares equal to absence.
     */
    private static final class Version {
        final String id,owner,hash;
        final long revision,session;
        final boolean policy,selected,online;
        Version(Context context,String id) {
            this.id=id;owner=SourceWorkLinks.owner(context);
            var pack=SourcePackageManager.installed(id);hash=pack==null?"":pack.sha256;
            revision=SourceConnections.revision(context,id);
            var account=SourceAccounts.get(id);session=account==null?0:account.sessionGeneration(context);
            policy=SourcePackageManager.available(id);selected=SourceConnections.selected(context,id);
            online=SyncStatus.online(context);
        }
        /**
         * Re-reads each input with the same null-to-default rules as the constructor and returns
         * false as soon as any one differs, meaning a snapshot built with this Version is stale.
         */
        boolean current(Context context) {
            var pack=SourcePackageManager.installed(id);var account=SourceAccounts.get(id);
            return owner.equals(SourceWorkLinks.owner(context))
                    &&hash.equals(pack==null?"":pack.sha256)
                    &&revision==SourceConnections.revision(context,id)
                    &&session==(account==null?0:account.sessionGeneration(context))
                    &&policy==SourcePackageManager.available(id)&&selected==SourceConnections.selected(context,id)
                    &&online==SyncStatus.online(context);
        }
    }
    private static final class Observation {
        final HubSourceFailure failure;final long at=System.currentTimeMillis();
        Observation(HubSourceFailure failure){this.failure=failure;}
    }
    static final class Snapshot {
        final SourceConnectionState connection;final boolean selected,policyPermitted;
        final String packageStatus,policyReason,accountStatus,healthStatus;
        final String sessionStatus,actionVersion;final Set<SourceCapability> effectiveCapabilities;
        final HubSourceQueueIndex.Counts queue;private final Version version;
        Snapshot(SourceConnectionState connection,boolean selected,boolean policyPermitted,String packageStatus,
                 String policyReason,String accountStatus,String healthStatus,Set<SourceCapability> capabilities,
                 HubSourceQueueIndex.Counts queue,Version version,String sessionStatus,boolean signedIn){
            this.connection=connection;this.selected=selected;this.policyPermitted=policyPermitted;
            this.packageStatus=packageStatus;this.policyReason=policyReason;this.accountStatus=accountStatus;
            this.healthStatus=healthStatus;
            // Read-only view over the caller's set, so later changes to that set would still show
            // through.
            this.effectiveCapabilities=Collections.unmodifiableSet(capabilities);
            this.queue=queue;this.version=version;this.sessionStatus=sessionStatus;
            // Built exactly like the static actionVersion, so the two strings match while inputs
            // are unchanged. Revision, session generation and online state are not part of it, so
            // changes only there leave it equal.
            actionVersion=version.owner+"\n"+version.hash+"\n"+version.policy+"\n"+version.selected+"\n"+signedIn;
        }
        boolean current(Context context){return version.current(context);}
        /**
         * Line order is: the policy reason if one is set, otherwise the enabled or disabled text;
         * the account status; the session status only when non-empty; health; queue counts. Health
         * and session text are not localized here because read already localized them.
         */
        String summary(Context context){
            return Localization.text(context,!policyReason.isEmpty()
                    ?policyReason:(connection.enabled?"Источник включён":"Источник отключён"))
                    +"\n"+Localization.text(context,accountStatus)
                    +(sessionStatus.isEmpty()?"":"\n"+sessionStatus)
                    +"\n"+healthStatus
                    +"\n"+queue.summary(context);
        }
        /**
         * Each capability maps to a localized label, and the labels are joined with a middle dot.
         * Capabilities without a case, such as CATALOG, which read also strips, get null and are
         * skipped. Order follows the set's iteration order, which for read's EnumSet is
         * declaration order.
         */
        String capabilities(Context context){
            var names=new ArrayList<String>();
            for(SourceCapability capability:effectiveCapabilities){
                String name=switch(capability){
                    case SEARCH->"Поиск";case METADATA->"Сведения о произведении";
                    case CHAPTER_LIST->"Список глав";case CHAPTER_CONTENT->"Чтение и загрузки";
                    case COVERS->"Обложки";case AUTH->"Вход на сайте";
                    case BOOKMARK_SYNC->"Синхронизация закладок";
                    case PROGRESS_SYNC->"Синхронизация прогресса";default->null;
                };
                if(name!=null)names.add(Localization.text(context,name));
            }
            return String.join(" · ",names);
        }
    }

    /**
     * A null failure means success. Completions whose scope is no longer current are dropped.
     */
    static void observed(HubSourceGateway.Scope scope,HubSourceFailure failure){
        try{scope.requireCurrent();}catch(Exception stale){
            // NO-OP: stale completions cannot change current source presentation.
            return;}
        // Cancellations are ignored, so they never mark a source as unhealthy.
        if(failure!=null&&failure.error==SourceResult.Error.CANCELLED)return;
        synchronized(observations){
            // Replacing an existing key keeps its original insertion slot, so a scope that is
            // refreshed often can still be the first one evicted.
            observations.put(scope.key,new Observation(failure));
            while(observations.size()>32)observations.remove(observations.keySet().iterator().next());
        }
        // Runs outside the lock and after the map update, so anything reacting to the change sees
        // the new observation.
        LocalState.changed("source-state:"+scope.provider.id());
    }

    /**
     * Same fingerprint as Snapshot.actionVersion, computed from fresh inputs without building a
     * snapshot. Comparing the two shows whether something prepared from a snapshot still matches.
     */
    static String actionVersion(Context context,String id,boolean signedIn){
        var version=new Version(context,id);
        return version.owner+"\n"+version.hash+"\n"+version.policy+"\n"+version.selected+"\n"+signedIn;
    }

    static Snapshot read(Context context,String id){
        var version=new Version(context,id);var installed=SourcePackageManager.installed(id);
        var provider=SourceCatalog.get(id);var policy=SourcePackageManager.available(id);
        var selected=SourceConnections.selected(context,id);
        String policyReason=SourcePackageManager.availabilityReason(context,id);
        // Default account text, kept when there is no account.
        String accountStatus="Обмен закладками не поддерживается";var capabilities=EnumSet.noneOf(SourceCapability.class);
        if(installed!=null){
            // Capabilities come only from the first source entry of the installed descriptor. With
            // no installed package the set stays empty.
            capabilities.addAll(installed.descriptor.sources.get(0).capabilities);
            capabilities.remove(SourceCapability.CATALOG);
        }
        var account=SourceAccounts.get(id);
        boolean signedIn=account!=null&&account.connected(context);
        // A throwing status call leaves the fallback text in place instead of failing the whole
        // read.
        if(account!=null){accountStatus="Не удалось прочитать состояние синхронизации";
            try{accountStatus=account.status(context);}catch(Exception ignored){}}
        // Sync capabilities survive only when an account exists and reports support for them.
        if(account==null||!account.supportsBookmarks())capabilities.remove(SourceCapability.BOOKMARK_SYNC);
        if(account==null||!account.supportsProgress())capabilities.remove(SourceCapability.PROGRESS_SYNC);

        String sessionStatus=signedIn?Localization.text(context,"Сессия сохранена; доступ проверяется при запросе"):"";
        // With no AUTH capability, sign-in is irrelevant. Otherwise a connected account gives
        // AUTHENTICATED and anything else gives SIGNED_OUT.
        var auth=!capabilities.contains(SourceCapability.AUTH)?SourceConnectionState.Auth.NOT_REQUIRED
                :signedIn?SourceConnectionState.Auth.AUTHENTICATED:SourceConnectionState.Auth.SIGNED_OUT;
        // For this one source id, the stored session token is parsed as JSON. An expiresAt at or
        // before now downgrades auth to EXPIRED. A missing field yields 0, which counts as no
        // expiry, and any parse error leaves auth unchanged.
        if(signedIn&&"mangalib".equals(id)){
            try{var session=MangaLibAccount.session(context);
                long expires=session==null?0:new JSONObject(session.token).optLong("expiresAt");
                if(expires>0&&expires<=System.currentTimeMillis()){
                    auth=SourceConnectionState.Auth.EXPIRED;
                    sessionStatus=Localization.text(context,"Срок сессии истёк. Hub попробует обновить вход при следующем запросе.");
                }
            }catch(Exception ignored){}
        }
        var health=SourceConnectionState.Health.UNKNOWN;String healthStatus;
        Observation observation=null;
        // Observations are consulted only when the source is permitted, selected and known to the
        // catalog. A failed capture just leaves no observation.
        if(policy&&selected&&provider!=null){
            try{var scope=HubSourceGateway.capture(context,provider);
                synchronized(observations){observation=observations.get(scope.key);}
            }catch(Exception ignored){}
        }
        if(observation!=null){
            var failure=observation.failure;
            // For example, an HTTP 403 with any error gives DEGRADED, while a failure whose error
            // is not listed and whose status is not 403 gives UNAVAILABLE.
            health=failure==null?SourceConnectionState.Health.HEALTHY
                    :(failure.error==SourceResult.Error.NOT_FOUND
                    ||failure.error==SourceResult.Error.AUTH_REQUIRED
                    ||failure.error==SourceResult.Error.RATE_LIMITED
                    ||failure.httpStatus==403?SourceConnectionState.Health.DEGRADED
                    :SourceConnectionState.Health.UNAVAILABLE);
            // Overrides any auth derived above, including EXPIRED from the token check.
            if(failure!=null&&failure.error==SourceResult.Error.AUTH_REQUIRED)
                auth=signedIn?SourceConnectionState.Auth.EXPIRED:SourceConnectionState.Auth.SIGNED_OUT;
            // Adds the time of the observation, formatted in the default locale's short date and
            // time style.
            healthStatus=Localization.text(context,failure==null?"Источник ответил":failure.getMessage())+" · "+
                    DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(observation.at));
        }else healthStatus=Localization.text(context,"Доступность ещё не проверена");
        // Offline text comes first, and the earlier health line is kept after it only when there
        // was an observation.
        if(!version.online){healthStatus=Localization.text(context,
                "Нет подключения к интернету. Сохранённые главы доступны офлайн.")
                +(observation==null?"":"\n"+healthStatus);
        }
        // Enabled requires installed, selected and permitted. Trust is VERIFIED whenever a package
        // is installed.
        var connection=new SourceConnectionState(installed!=null,installed!=null&&selected&&policy,
                installed==null?SourceConnectionState.Trust.UNVERIFIED:SourceConnectionState.Trust.VERIFIED,
                health,auth);
        // Without a package, the policy reason doubles as the package status.
        String packageStatus=installed==null?Localization.text(context,policyReason)
                :installed.descriptor.version+" · "+Localization.text(context,"Подпись проверена");
        return new Snapshot(connection,selected,policy,packageStatus,
                policyReason,accountStatus,healthStatus,capabilities,
                HubSourceQueueIndex.read(context,id),version,sessionStatus,signedIn);
    }

    private HubSourceStateRepository(){}
}
