/*
 * Makes backups of the reader's library and restores them, either on a periodic JobScheduler job
 * or through the static export helpers. schedule reads the "backup-settings" preferences to
 * register or cancel the job. onStartJob then runs saveScheduled on one background thread, which
 * writes to a chosen folder, uploads through RemoteBackupClient, or both. Every written copy is
 * read back and checked before success is recorded in the same preferences, and failures store a
 * message under "error". Progress goes through BackupProgress, which the job links to its
 * BackupOperation token for the length of a run.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class BackupJob extends JobService {
    /**
     * Shared by all instances and single-threaded, so scheduled runs queue up and never overlap on
     * this executor.
     */
    static final ExecutorService EXEC=Executors.newSingleThreadExecutor();
    /**
     * Set by onStartJob and read by onStopJob, so a stop can cancel the running task and close the
     * matching operation.
     */
    Future<?> task;
    long operationToken;
    static SharedPreferences prefs(Context c){return c.getSharedPreferences("backup-settings",MODE_PRIVATE);}
    /**
     * Cancels job 520 when the interval is 0 or there is neither a folder nor remote upload.
     * Otherwise it builds a config string and skips rescheduling when an identical job is already
     * pending, so the periodic timer is not reset on every call. For example, 24 hours, wifi on,
     * tree "T", remote off and full off give "24:true:T:false:false" and a period of 24*3600000 =
     * 86400000 ms. Wifi requires an unmetered network, remote alone requires any network, and the
     * config is stored only after the schedule succeeds.
     */
    static void schedule(Context c){JobScheduler js=c.getSystemService(JobScheduler.class);SharedPreferences p=prefs(c);int h=p.getInt("hours",0);boolean localReady=!p.getString("tree","").isEmpty();boolean remoteReady=p.getBoolean("remoteEnabled",false);if(h==0||(!localReady&&!remoteReady)){js.cancel(520);return;}String config=h+":"+p.getBoolean("wifi",false)+":"+p.getString("tree","")+":"+remoteReady+":"+p.getBoolean("remoteFull",false);if(js.getPendingJob(520)!=null&&config.equals(p.getString("scheduledConfig","")))return;js.cancel(520);JobInfo.Builder b=new JobInfo.Builder(520,new ComponentName(c,BackupJob.class)).setPersisted(true).setPeriodic(h*60L*60*1000).setRequiresStorageNotLow(true);if(p.getBoolean("wifi",false))b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);else if(remoteReady)b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);if(js.schedule(b.build())==JobScheduler.RESULT_SUCCESS)p.edit().putString("scheduledConfig",config).apply();}
    /**
     * When begin returns 0 no run starts and false tells the system there is no work. The token is
     * copied into a local so the lambda reports to this run even if the field changes. jobFinished
     * is skipped when the thread was interrupted, because that only happens after onStopJob
     * cancelled the task.
     */
    @Override public boolean onStartJob(JobParameters params){operationToken=BackupOperation.begin(this);if(operationToken==0)return false;long token=operationToken;task=EXEC.submit(()->{BackupProgress.attach((stage,current,total,unit)->BackupOperation.progress(token,stage,current,total,unit));try{saveScheduled(this);BackupOperation.finish(token,true,"Плановая резервная копия завершена и проверена");}catch(Exception e){BackupOperation.finish(token,false,BackupOperation.failure(e));}finally{BackupProgress.detach();BackupOperation.release(token);}if(!Thread.currentThread().isInterrupted())jobFinished(params,false);});return true;}
    /**
     * Records the interruption, interrupts the worker and releases the token. Returning true asks
     * the system to retry the job later.
     */
    @Override public boolean onStopJob(JobParameters p){BackupOperation.finish(operationToken,false,"Плановое копирование прервано. Android повторит попытку.");if(task!=null)task.cancel(true);BackupOperation.release(operationToken);return true;}
    /**
     * Locale.ROOT keeps the digits ASCII. The 8-character UUID prefix keeps two names created in
     * the same second apart.
     */
    static String stamp(){return new SimpleDateFormat("yyyyMMdd-HHmmss",Locale.ROOT).format(new Date())+"-"+UUID.randomUUID().toString().substring(0,8);}
    static String filename(){return "SkazkaHub-"+stamp()+".json";} static String encryptedFilename(){return "SkazkaHub-"+stamp()+".skb";}
    static String fullEncryptedFilename(){return "SkazkaHub-Full-"+stamp()+".skb";}
    // Writes the plain JSON copy, then reads it back and compares the parsed content with the original
    static void write(Context c,Uri uri,byte[]data)throws Exception{BackupProgress.stage("Запись резервной копии…");try(OutputStream o=c.getContentResolver().openOutputStream(uri,"wt")){if(o==null)throw new IOException("Папка недоступна");o.write(data);}BackupProgress.stage("Проверка записанной копии…");try(InputStream i=c.getContentResolver().openInputStream(uri)){if(i==null)throw new IOException("Не удалось проверить копию");if(!BackupData.parse(i).toString().equals(new JSONObject(new String(data,StandardCharsets.UTF_8)).toString()))throw new IOException("Копия не прошла проверку");}}
    // Copies the encrypted file to the destination and verifies it by SHA-256
    static void writeEncrypted(Context c,Uri uri,File encrypted)throws Exception{String expected=BackupCrypto.sha256(encrypted);try(InputStream i=new FileInputStream(encrypted);OutputStream o=c.getContentResolver().openOutputStream(uri,"wt")){if(o==null)throw new IOException("Папка недоступна");copy(i,o,8L*1024*1024*1024,"Запись резервной копии",encrypted.length());}
    // The destination is hashed again after writing and must match the hash of the local file
    // taken before the copy.
    if(!expected.equals(sha256(c,uri,encrypted.length())))throw new IOException("Зашифрованная копия не прошла проверку SHA-256");}
    /**
     * commit writes synchronously, so the success time and cleared error are stored before the
     * caller goes on.
     */
    static void success(Context c,String target){prefs(c).edit().putLong("lastSuccess",System.currentTimeMillis()).putString("lastDestination",target).putString("error","").commit();}

    /**
     * Unlike the other exports this writes unencrypted JSON, and the stored error message is fixed
     * rather than taken from the exception.
     */
    static void export(Context c,Uri uri)throws Exception{try{write(c,uri,BackupData.create(c));success(c,"Выбранный файл");}catch(Exception e){prefs(c).edit().putString("error","Последняя попытка: копия не сохранена или не прошла проверку").commit();throw e;}}
    /**
     * The temporary encrypted file is deleted in every outcome. The exception is stored as text
     * and then rethrown.
     */
    static void secureExport(Context c,Uri uri)throws Exception{File encrypted=createEncrypted(c);try{writeEncrypted(c,uri,encrypted);success(c,"Зашифрованный файл");}catch(Exception e){prefs(c).edit().putString("error",message(e,"Защищённая копия не сохранена")).commit();throw e;}finally{encrypted.delete();}}

    static void fullSecureExport(Context c,Uri uri)throws Exception{File encrypted=createFullEncrypted(c);try{writeEncrypted(c,uri,encrypted);success(c,"Полная зашифрованная копия");}catch(Exception e){prefs(c).edit().putString("error",message(e,"Полная копия не сохранена")).commit();throw e;}finally{encrypted.delete();}}
    /**
     * Creates a new uniquely named document in the chosen tree. If anything fails after creation,
     * that partial document is deleted and errors from the deletion are ignored. The temporary
     * encrypted file is always removed.
     */
    static void save(Context c)throws Exception{String tree=prefs(c).getString("tree","");if(tree.isEmpty())throw new IOException("Выберите папку резервных копий");File encrypted=null;Uri document=null;try{encrypted=createEncrypted(c);Uri directory=ChapterStorage.directory(tree);document=DocumentsContract.createDocument(c.getContentResolver(),directory,"application/octet-stream",encryptedFilename());if(document==null)throw new IOException("Не удалось создать копию");writeEncrypted(c,document,encrypted);success(c,"Выбранная папка");}catch(Exception e){if(document!=null)try{DocumentsContract.deleteDocument(c.getContentResolver(),document);}catch(Exception ignored){}prefs(c).edit().putString("error",message(e,"Копия не создана")).apply();throw e;}finally{if(encrypted!=null)encrypted.delete();}}

    /**
     * The "remoteFull" preference decides between the full archive and the standard data.
     */
    static void remoteSave(Context c)throws Exception{remoteSave(c,prefs(c).getBoolean("remoteFull",false));}
    /**
     * The key is checked before any network call, so a missing key fails without registering the
     * device.
     */
    static void remoteSave(Context c,boolean full)throws Exception{if(new BackupKeyStore(c).get().isEmpty())throw new IOException("Recovery Key не настроен");
    // The device is registered before the file is encrypted and uploaded. The encrypted temp file
    // is deleted whether or not the upload succeeds.
    BackupProgress.stage("Проверка подключения для отправки…");RemoteBackupClient client=new RemoteBackupClient(c);client.registerDevice();File encrypted=full?createFullEncrypted(c):createEncrypted(c);try{client.upload(encrypted,full?"full":"standard");}finally{encrypted.delete();}}
    /**
     * Each ready destination is tried on its own, so a local failure still lets the upload run.
     * Any error fails the whole run, even when the other destination saved, and both messages are
     * joined with " · ". The final check is reached only when neither destination was ready.
     */
    static void saveScheduled(Context c)throws Exception{SharedPreferences p=prefs(c);boolean localReady=!p.getString("tree","").isEmpty();boolean remoteReady=p.getBoolean("remoteEnabled",false);StringBuilder errors=new StringBuilder();boolean saved=false;if(localReady){try{save(c);saved=true;}catch(Exception e){errors.append("Локально: ").append(message(e,"ошибка"));}}if(remoteReady){try{remoteSave(c);saved=true;}catch(Exception e){if(errors.length()>0)errors.append(" · ");errors.append("Skazka: ").append(message(e,"ошибка"));}}if(errors.length()>0)p.edit().putString("error",errors.toString()).apply();if(errors.length()>0)throw new IOException(errors.toString());if(!saved)throw new IOException(errors.length()==0?"Нет доступных мест резервного копирования":errors.toString());}
    /**
     * The plaintext array is zero-filled after encryption, even when encryption throws.
     */
    private static File createEncrypted(Context c)throws Exception{String key=new BackupKeyStore(c).get();if(key.isEmpty())throw new IOException("Recovery Key не настроен");BackupProgress.stage("Подготовка библиотеки и обложек…");byte[]plain=BackupData.create(c);try{return BackupCrypto.encrypt(c.getCacheDir(),plain,key);}finally{Arrays.fill(plain,(byte)0);}}
    /**
     * The unencrypted archive file is deleted once encryption ends or fails.
     */
    private static File createFullEncrypted(Context c)throws Exception{String key=new BackupKeyStore(c).get();if(key.isEmpty())throw new IOException("Recovery Key не настроен");File plain=FullBackupArchive.create(c);try{return BackupCrypto.encryptFile(c.getCacheDir(),plain,key);}finally{plain.delete();}}
    /**
     * The source is copied to the cache first. Decryption is capped at 128*1024*1024 = 134217728
     * bytes.
     */
    static byte[]decrypt(Context c,Uri uri,String key)throws Exception{File encrypted=copyToTemp(c,uri,".skb");try{return BackupCrypto.decrypt(encrypted,key,128*1024*1024);}finally{encrypted.delete();}}
    static FullBackupArchive.Result restoreFull(Context c,Uri uri,String key)throws Exception{File encrypted=copyToTemp(c,uri,".skb");try{return FullBackupArchive.restoreEncrypted(c,encrypted,key);}finally{encrypted.delete();}}
    /**
     * The success flag keeps the temp file only when the copy completes; the caller must delete
     * it. The total is passed as 0 because the source size is not known here.
     */
    static File copyToTemp(Context c,Uri uri,String suffix)throws Exception{File file=File.createTempFile("skazka-import-",suffix,c.getCacheDir());boolean success=false;try(InputStream i=c.getContentResolver().openInputStream(uri);OutputStream o=new FileOutputStream(file)){if(i==null)throw new IOException("Файл недоступен");copy(i,o,8L*1024*1024*1024,"Чтение резервной копии",0);success=true;return file;}finally{if(!success)file.delete();}}
    /**
     * Reads in 32 KiB chunks and stops with InterruptedIOException when the thread is cancelled.
     * Each byte becomes two lowercase hex digits, and b&0xff turns -1 into "ff", so the 32-byte
     * digest gives 64 characters to compare with BackupCrypto.sha256.
     */
    private static String sha256(Context c,Uri uri,long expected)throws Exception{BackupProgress.update("Проверка записанной копии",0,expected,"bytes");MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream input=c.getContentResolver().openInputStream(uri)){if(input==null)throw new IOException("Не удалось проверить файл");byte[]buffer=new byte[32*1024];int read;long verified=0;while((read=input.read(buffer))!=-1){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Проверка отменена");digest.update(buffer,0,read);verified+=read;BackupProgress.update("Проверка записанной копии",verified,expected,"bytes");}}StringBuilder hex=new StringBuilder();for(byte b:digest.digest())hex.append(String.format(Locale.ROOT,"%02x",b&0xff));return hex.toString();}
    /**
     * The limit is checked before each chunk is written. With 8*1024*1024*1024 = 8589934592 bytes,
     * a stream one byte longer fails before its last chunk is written.
     */
    private static long copy(InputStream input,OutputStream output,long limit,String label,long total)throws IOException{long copied=0;BackupProgress.update(label,0,total,"bytes");byte[]buffer=new byte[32*1024];int read;while((read=input.read(buffer))!=-1){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Операция отменена");copied+=read;if(copied>limit)throw new IOException("Резервная копия превышает допустимый размер");output.write(buffer,0,read);BackupProgress.update(label,copied,total,"bytes");}return copied;}
    /**
     * A null or blank message gives the fallback. Line breaks become spaces so the text fits on
     * one stored line, for example "a\nb " becomes "a b".
     */
    private static String message(Exception error,String fallback){String value=error.getMessage();return value==null||value.trim().isEmpty()?fallback:value.replace('\n',' ').replace('\r',' ').trim();}
}
