package com.lanteza.meter;

/**
 * Offers the full NoteLevel code range as choices, defaulting to NotesNone.
 */
final class NoteLevelOptions extends ZoneLabel {

  @Override
  int getMinIndex() {
    return NoteLevel.getFirst().getCode();
  }

  @Override
  int getDefaultIndex() {
    return NoteLevel.NotesNone.getCode();
  }

  @Override
  int getMaxIndex() {
    return NoteLevel.getLast().getCode();
  }

  @Override
  String getLabelAt(int note) {
    return Localization.noteLevelName(NoteLevel.fromCode(note));
  }
}
