/*
 * Keeps one source package on disk and decides which revision may become active. Every package
 * passes through the Verifier, and load, install and checkInstall compare its revision and SHA-256
 * against an acceptance floor: the highest accepted revision, its hash, a revocation bound and an
 * uninstalled flag. The constructor reads the floor from two JSON copies, and saveFloor rewrites
 * both after each accepted change, so a restart keeps the same limits. Public methods are
 * synchronized, so floor checks and writes never interleave.
 */
package me.zaza.reader;

import com.talnotia.skazka.runtime.AtomicRuntimeStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

final class SourcePackageRepository {
  interface Verifier { SourcePackageDefinition verify(byte[] bytes)throws IOException; }
  private final Path directory; private final byte[] builtin; private final Verifier verifier;
  /**
   * highest and acceptedHash pin the newest accepted revision and its hash; while the hash is
   * empty, any content is accepted at that revision.
   */
  private final AtomicRuntimeStore store; private long highest; private String acceptedHash="";
  /**
   * floorSequence counts floor writes and decides which copy's uninstalled flag wins on read;
   * corruptFloor is only set by readFloor and stays set for this instance.
   */
  private long floorSequence, revokedThrough; private boolean corruptFloor,uninstalled;
  SourcePackageRepository(Path directory,byte[] builtin,Verifier verifier)throws IOException{this.directory=directory;this.builtin=builtin.clone();
    this.verifier=verifier;store=new AtomicRuntimeStore(directory.resolve("package"),196_608);Files.createDirectories(directory);readFloor();}
  /**
   * Returns null when the floor is corrupt or the source is uninstalled; any other failure,
   * including the revocation and hash checks inside the try, becomes an IOException wrapping the
   * cause.
   */
  synchronized SourcePackageDefinition load()throws IOException{
    if(corruptFloor||uninstalled)return null;
    try{var active=store.load(builtin,b->verifier.verify(b).descriptor.revision);var package_=verifier.verify(active.bytes());
      if(package_.descriptor.revision<=revokedThrough)throw new IOException("Пакет отозван");
      // A newer active revision raises the floor: with highest 4 and active revision 6, highest
      // becomes 6 with the active hash, so a later install of 5 counts as a rollback.
      if(package_.descriptor.revision>highest) saveFloor(package_.descriptor.revision,package_.sha256,revokedThrough,false);
      if(package_.descriptor.revision==highest&&!acceptedHash.isEmpty()&&!acceptedHash.equals(package_.sha256))
        throw new IOException("Конфликт содержимого ревизии");
      return package_;
    }catch(Exception error){throw new IOException("Нет доступного проверенного пакета источника",error);}}
  /**
   * With highest 5 and hash H, revision 5 with hash H is accepted again; revision 5 with another
   * hash, any revision below 5, or any revision at or below revokedThrough is refused.
   */
  synchronized boolean install(byte[] bytes)throws IOException{checkInstall(bytes);
    if(corruptFloor)throw new IOException("Повреждена запись доверия источника");
    var candidate=verifier.verify(bytes);long revision=candidate.descriptor.revision;
    if(revision<=revokedThrough)throw new IOException("Ревизия пакета отозвана");
    if(revision<highest)throw new IOException("Откат ревизии пакета запрещён");
    if(revision==highest&&!acceptedHash.isEmpty()&&!acceptedHash.equals(candidate.sha256))
      throw new IOException("Различные пакеты имеют одинаковую ревизию");
    // A false result from the store is accepted only if the package now active matches the
    // candidate in both revision and hash; otherwise the floor stays unchanged.
    try{boolean success=store.install(builtin,bytes,b->verifier.verify(b).descriptor.revision);
      if(!success){var active=store.load(builtin,b->verifier.verify(b).descriptor.revision);
        var result=verifier.verify(active.bytes());
        if(result.descriptor.revision!=revision||!result.sha256.equals(candidate.sha256))
          throw new IOException("Новая ревизия не активирована");}
      saveFloor(Math.max(highest,revision),candidate.sha256,revokedThrough,false);
      return success;
    }catch(IOException error){throw error;}catch(Exception error){throw new IOException("Установка пакета не завершена",error);}}
  synchronized void revoke(long revision)throws IOException{
    // revokedThrough only grows, so revoking 3 after 7 keeps 7; the upper bound matches the one
    // readFloor accepts.
    if(revision<1||revision>9_007_199_254_740_991L)throw new IOException("Некорректный отзыв");
    if(corruptFloor)throw new IOException("Повреждена запись доверия источника");
    saveFloor(highest,acceptedHash,Math.max(revokedThrough,revision),uninstalled);}
  synchronized void checkInstall(byte[]bytes)throws IOException{if(corruptFloor)throw new IOException("Повреждена запись доверия источника");
    var candidate=verifier.verify(bytes);if(candidate.descriptor.revision<=revokedThrough||candidate.descriptor.revision<highest
       ||(candidate.descriptor.revision==highest&&!acceptedHash.isEmpty()&&!acceptedHash.equals(candidate.sha256)))
      throw new IOException("Ревизия источника не принята");}
  /**
   * This refuses a corrupt floor and persists only the flag; load returns null while the flag
   * is set.
   */
  synchronized void uninstall()throws IOException{if(corruptFloor)throw new IOException("Повреждена запись доверия источника");
    saveFloor(highest,acceptedHash,revokedThrough,true);}
  synchronized void reinstall()throws IOException{if(corruptFloor)throw new IOException("Повреждена запись доверия источника");
    // The cleared flag is saved before load runs, so if load then fails, the flag stays cleared on
    // disk and the exception reports the failure.
    saveFloor(highest,acceptedHash,revokedThrough,false);if(load()==null)throw new IOException("Источник недоступен");}
  synchronized boolean uninstalled(){return uninstalled;} synchronized long highest(){return highest;} synchronized long revokedThrough(){return revokedThrough;}
  // Two redundant copies; a hash conflict at the same revision, or no readable copy at all, marks the floor corrupt.
  private void readFloor()throws IOException{boolean any=false,valid=false;for(String name:new String[]{"acceptance-a.json","acceptance-b.json"}){Path file=directory.resolve(name);
    // A copy is skipped if it is over 4096 bytes, has another schema, holds out-of-range numbers,
    // or has a hash that is neither empty nor 64 lowercase hex digits.
    if(Files.exists(file)){any=true;try{if(Files.size(file)>4096)continue;var json=new JSONObject(new String(Files.readAllBytes(file),StandardCharsets.UTF_8));
      if(json.getInt("schema")!=1)continue;long value=json.getLong("highest"),revoked=json.getLong("revokedThrough"),sequence=json.getLong("sequence");String hash=json.getString("sha256");
      if(value<0||revoked<0||value>9_007_199_254_740_991L||revoked>9_007_199_254_740_991L||sequence<1||(!hash.isEmpty()&&!hash.matches("[a-f0-9]{64}")))continue;
      // The larger highest wins together with its hash, and revokedThrough takes the larger of the
      // two; uninstalled comes from the copy with the larger sequence. For example, a {highest 5,
      // sequence 3} and b {highest 4, sequence 4} give highest 5 with b's flag.
      if(valid&&value==highest&&!acceptedHash.isEmpty()&&!hash.equals(acceptedHash)){corruptFloor=true;continue;}if(!valid||value>highest){highest=value;acceptedHash=hash;}
      revokedThrough=Math.max(revokedThrough,revoked);
      if(sequence>floorSequence){uninstalled=json.getBoolean("uninstalled");floorSequence=sequence;}
      valid=true;}catch(Exception ignored){}}}
    // With no copy present, the floor starts at revision 0 with an empty hash.
    if(any&&!valid)corruptFloor=true;}
  // Each copy is written to a temp file, synced, then moved into place atomically.
  private void saveFloor(long highest,String acceptedHash,long revokedThrough,boolean uninstalled)throws IOException{try{
    // Both copies get the same payload with sequence floorSequence+1; the fields take the new
    // values once a copy is in place, and floorSequence advances only after both moves.
    var payload=new JSONObject().put("schema",1).put("highest",highest).put("sha256",acceptedHash).put("revokedThrough",revokedThrough)
      .put("uninstalled",uninstalled).put("sequence",floorSequence+1).toString().getBytes(StandardCharsets.UTF_8);
    for(String name:new String[]{"acceptance-a.json","acceptance-b.json"}){Path temp=directory.resolve(name+".tmp"),file=directory.resolve(name);
      try(FileOutputStream output=new FileOutputStream(temp.toFile())){output.write(payload);output.getFD().sync();}
      Files.move(temp,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);this.highest=highest;this.acceptedHash=acceptedHash;this.revokedThrough=revokedThrough;this.uninstalled=uninstalled;}
    floorSequence++;
  }catch(Exception error){throw new IOException("Не удалось сохранить состояние пакета",error);}}
}
