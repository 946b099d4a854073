/*
 * Keeps an undo trail of at most 16 reader positions: remember pushes a state, and take pops the
 * newest one only when it belongs to the asked content id and kind, so a position from other
 * content is never handed back.
 */
package me.zaza.reader;

import java.util.ArrayDeque;

public final class ReaderNavigationHistory {
  private final ArrayDeque<ReaderState> positions = new ArrayDeque<>();

  public void remember(ReaderState state) {
    if (state == null || state.progress.contentId.isEmpty()) {
      return;
    }
    // Repeating the newest position, with the same visual text, adds nothing.
    ReaderState last = positions.peekLast();
    if (last != null
        && last.progress.contentId.equals(state.progress.contentId)
        && last.progress.kind == state.progress.kind
        && last.progress.position == state.progress.position
        && last.visual.toString().equals(state.visual.toString())) {
      return;
    }
    // The oldest entry goes first, so the trail never exceeds 16.
    if (positions.size() == 16) {
      positions.removeFirst();
    }
    positions.addLast(new ReaderState(state.progress, state.visual));
  }

  public boolean available(String contentId, ContentKind kind) {
    ReaderState state = positions.peekLast();
    return state != null
        && state.progress.contentId.equals(contentId)
        && state.progress.kind == kind;
  }

  public ReaderState take(String contentId, ContentKind kind) {
    return available(contentId, kind) ? positions.removeLast() : null;
  }

  public void clear() {
    positions.clear();
  }
}
