/*
 * Subclass of ViewCardActivity with no overrides, providing a separate activity class.
 */
package io.studymode.cram.activity;

public class NoAuthViewCardActivity extends ViewCardActivity {}
