/*
 * Connects a MangaLib account to the shared account layer: it reports connection state and
 * capabilities, and starts or ends sign-in. For sync it builds a connection object tied to the
 * session, owner and connection revision captured when it was built. Each remote operation first
 * uses a registered SourceAccountPrograms program when one exists. Otherwise it calls MangaLibHttp
 * directly with the captured token and parses the reply through MangaLibAccountData. Writes are
 * guarded twice: by current(), which detects account or settings changes, and by comparing the
 * expected bookmark with a fresh read.
 */
package me.zaza.reader;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MangaLibAccountAdapter implements SourceAccounts.Adapter {
    public String id(){return "mangalib";}public boolean privateApi(){return true;}
    public String partition(Context c) {
        SessionStore.Session s = MangaLibAccount.session(c);
        // With no session the partition is empty. Otherwise it is derived from owner, adapter id
        // and account, with the same key and format that connection() uses, so both must change
        // together.
        return s == null ? "" : HubWorkModel.id("skazka:site-account:v1", SourceWorkLinks.owner(c) + "|" + id() + "|" + s.account);
    }
    public boolean supportsBookmarks(){return MangaLibAccount.capability(com.talnotia.skazka.source.SourceCapability.BOOKMARK_SYNC);}
    public boolean supportsProgress(){return MangaLibAccount.capability(com.talnotia.skazka.source.SourceCapability.PROGRESS_SYNC);}
    public long sessionGeneration(Context c){return new SessionStore(c).generation("api.cdnlibs.org");}
    public boolean connected(Context c){return MangaLibAccount.session(c) != null;}
    public String status(Context c) {
        if (!MangaLibAccount.configured()) return "Доступ к аккаунту MangaLib ожидает подключения";
        if (!connected(c)) return "Аккаунт не подключён";
        return SourceAccounts.enabled(c, id()) ? SiteAccountSync.summary(c, id()) : "Обмен закладками приостановлен";
    }
    /**
     * When bookmark sync is not a capability, sign-in falls back to opening the site's web page
     * for authentication instead of the account flow.
     */
    public void signIn(MainActivity a){if (supportsBookmarks()) MangaLibAccount.begin(a);else SkazkaAuthSurface.openWebAuth(a, Uri.parse("https://mangalib.me/ru"));}
    public void synchronize(Context c){SiteAccountSync.kick(c, true);}
    public void disconnect(Context c){MangaLibAccount.disconnect(c);}
    public void progress(Context c,JSONObject w,int p){SiteAccountSync.local(c,id(),w,p);}
    public JSONObject progressState(Context c,String u){return SiteAccountSync.state(c,id(),u);}
    public SiteAccountSync.Connection connection(Context c)throws Exception{
        // The capability check runs before MangaLibAccount.fresh, so an unsupported source never
        // touches the session.
        if(!supportsBookmarks())throw new IOException("source_account_unsupported");
        // Owner, token and revision are captured once here; every later request in this connection
        // uses these values even if the live ones change.
        SessionStore.Session s=MangaLibAccount.fresh(c);String owner=SourceWorkLinks.owner(c),token=MangaLibAccount.access(s);long rev=SourceConnections.revision(c,id());
        return new SiteAccountSync.Connection(id(),HubWorkModel.id("skazka:site-account:v1",owner+"|"+id()+"|"+s.account),owner,s.generation){
            // Any change since creation makes the connection stale and stops its writes: a
            // different owner, a replaced session, the account being disabled, or a bumped
            // connection revision.
            public boolean current(){return owner.equals(SourceWorkLinks.owner(c))&&MangaLibAccount.current(c,s)&&SourceAccounts.enabled(c,MangaLibAccountAdapter.this.id())&&rev==SourceConnections.revision(c,MangaLibAccountAdapter.this.id());}
            // The account is always sent; work and slug are added only for a non-empty URL, so
            // folder and list calls pass "".
            JSONObject input(String u)throws Exception{JSONObject out=new JSONObject().put("account",s.account);if(!u.isEmpty())out.put("work",u).put("slug",MangaLibUrls.slugOf(u));return out;}
            // Programs may only issue requests asking for the "json" format, and those requests
            // carry the captured token; current is passed so the program can stop once the
            // connection goes stale.
            Object program(String operation,JSONObject input)throws Exception{return SourceAccountPrograms.execute(c,MangaLibAccountAdapter.this.id(),operation,input,(m,p,b,f)->{
                if(!"json".equals(f))throw new IOException("invalid_account_response_format");
                return MangaLibHttp.request(c,m,p,b,token);
            },this::current);}
            // The folder list comes from the "accountFolders" program when one is registered,
            // otherwise from the site folder endpoint; either way it is wrapped as {"rows":
            // [...]}.
            public JSONObject folders()throws Exception{JSONArray rows=SourceAccountPrograms.has(MangaLibAccountAdapter.this.id(),"accountFolders")?SourceAccountPrograms.folders(program("accountFolders",input(""))):MangaLibAccountData.folders(MangaLibHttp.request(c,"GET","/bookmarks/folder/"+s.account,null,token));return new JSONObject().put("rows",rows);}
            public SiteAccountSync.Page list(String cursor)throws Exception{
                // The cursor is "folderIndex:page"; empty starts at folder 0, page 1. The index
                // allows 1–3 digits and the page 1–99999 without a leading zero.
                String[]parts=cursor.isEmpty()?new String[]{"0","1"}:cursor.split(":",-1);
                if(parts.length!=2||!parts[0].matches("[0-9]{1,3}")||!parts[1].matches("[1-9][0-9]{0,4}"))throw new IOException("invalid_site_cursor");
                // Folders are taken from locally stored sync metadata, not fetched here, so they
                // must have been saved before listing starts.
                JSONArray folders=new LocalState(c).get(SiteAccountSync.metaKey(partition)).optJSONArray("folders");int fi=Integer.parseInt(parts[0]),page=Integer.parseInt(parts[1]);
                // A missing folder list or an index past the end yields an empty page with an
                // empty cursor, which ends the listing.
                if(folders==null||fi>=folders.length())return new SiteAccountSync.Page(new JSONArray(),"");String folder=folders.getJSONObject(fi).getString("id");int next;JSONArray rows;
                if(SourceAccountPrograms.has(MangaLibAccountAdapter.this.id(),"accountImports")){
                    JSONObject result=SourceAccountPrograms.object(program("accountImports",input("").put("folder",folder).put("page",page)));rows=result.getJSONArray("rows");Set<String>seen=new HashSet<>();
                    if(rows.length()>100)throw new IOException("too_many_source_bookmarks");
                    // Each program row must have a valid, unique work URL and a non-empty title,
                    // and its checked value must belong to the requested folder; otherwise the
                    // whole page fails.
                    for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i),work=row.getJSONObject("work");String u=work.getString("url");if(!MangaLibUrls.workUrl(u)||!seen.add(u)||work.getString("title").isEmpty()||!folder.equals(SiteAccountTransaction.checked(u,row.getJSONObject("value")).getString("folder")))throw new IOException("invalid_source_import");}
                    // 0 means no more pages; any other value must be exactly page+1 and at most
                    // 10000.
                    next=result.getInt("nextPage");if(next!=0&&(next!=page+1||next>10000))throw new IOException("invalid_site_cursor");
                }else{
                    JSONObject body=MangaLibHttp.request(c,"GET","/bookmarks?user_id="+s.account+"&status="+folder+"&page="+page+"&per_page=50",null,token);
                    rows=MangaLibAccountData.imports(body);for(int i=0;i<rows.length();i++)if(!folder.equals(rows.getJSONObject(i).getJSONObject("value").getString("folder")))throw new IOException("foreign_site_folder");
                    next=MangaLibAccountData.nextPage(body,page);
                }
                // Example: fi=2, page=3. If next=4 the cursor is "2:4"; if next=0 and another
                // folder exists it is "3:1"; after the last folder it is "".
                return new SiteAccountSync.Page(rows,next>0?fi+":"+next:fi+1<folders.length()?(fi+1)+":1":"");
            }
            public JSONObject read(String u)throws Exception{
                if(SourceAccountPrograms.has(MangaLibAccountAdapter.this.id(),"accountRead"))return SiteAccountTransaction.checked(u,SourceAccountPrograms.object(program("accountRead",input(u))));
                return MangaLibAccountData.snapshot(u,MangaLibHttp.request(c,"GET","/manga/"+MangaLibUrls.slugOf(u)+"/bookmark",null,token));
            }
            public void save(String u,JSONObject value,JSONObject chapter,JSONObject expected)throws Exception{
                if(!current())throw new IOException("source_account_changed");
                if(SourceAccountPrograms.has(MangaLibAccountAdapter.this.id(),"accountWrite")){
                    // Optimistic check: the write goes ahead only if the bookmark still matches
                    // what the caller expected.
                    if(!SiteAccountTransaction.same(expected,read(u)))throw new SiteAccountTransaction.Changed();
                    JSONObject input=SourceAccountPrograms.writeInput(u,value,chapter,expected);input.put("account",s.account).put("slug",MangaLibUrls.slugOf(u));program("accountWrite",input);return;
                }
                JSONObject current=MangaLibHttp.request(c,"GET","/manga/"+MangaLibUrls.slugOf(u)+"/bookmark",null,token);
                if(!SiteAccountTransaction.same(expected,MangaLibAccountData.snapshot(u,current)))throw new SiteAccountTransaction.Changed();
                // The payload is built from the same response just compared, so position-change
                // detection and the write agree.
                JSONObject payload=MangaLibAccountData.payload(u,value,chapter,current);
                // current() is checked again because the GET above may have taken long enough for
                // the account or settings to change.
                if(!current())throw new IOException("source_account_changed");
                MangaLibHttp.request(c,"POST","/bookmarks",payload,token);
            }
            public boolean confirmationBlocked(Exception e){return e instanceof MangaLibHttp.Failure||"source_sign_in_required".equals(e.getMessage());}
            // An HTTP failure counts as uncertain only for status 5xx or 408. Any other
            // IOException is uncertain unless it is Changed, and non-IO exceptions never are.
            public boolean uncertain(Exception e){return e instanceof MangaLibHttp.Failure?((MangaLibHttp.Failure)e).status>=500||((MangaLibHttp.Failure)e).status==408:!(e instanceof SiteAccountTransaction.Changed)&&e instanceof IOException;}
        };
    }
}
