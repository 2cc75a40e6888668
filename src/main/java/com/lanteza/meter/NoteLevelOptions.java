package com.lanteza.meter;

/**
 * Offers the full NoteSet code range as choices, defaulting to NotesNone.
 */
final class NoteLevelOptions extends ChoiceSelector {

  @Override
  int getMinIndex() {
    return NoteSet.getFirst().getCode();
  }

  @Override
  int getDefaultIndex() {
    return NoteSet.NotesNone.getCode();
  }

  @Override
  int getMaxIndex() {
    return NoteSet.getLast().getCode();
  }

  @Override
  String getLabelAt(int note) {
    return Activity2.getActivityNotes(NoteSet.fromCode(note));
  }
}
