/*
 * Reuses SetEditInfoActivity unchanged under a separate activity class.
 */
package io.studymode.cram.activity;

public class NewSetInfoActivity extends SetEditInfoActivity {}
