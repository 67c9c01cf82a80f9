/*
 * Holds what the input toolbar needs for one editor. The dialog type, fragment manager and view
 * model are fixed when it is built. The editor, its text-change listener, undo-redo helper and
 * toolbar controller are attached later through the setters, and each getter returns null until
 * its setter has run.
 */
package name.sydalia.think;

import androidx.fragment.app.FragmentManager;

import io.github.mthli.knife.KnifeText;

/** What the input toolbar works on: the editor with its listeners, for one kind of input. */
public class InputParams {
  /**
   * Public and final, so these three are read directly rather than through getters.
   */
  public final DialogType dialogType;
  public final FragmentManager fragmentManager;
  public final MainViewModel viewModel;
  private KnifeText editText;
  private TextChangeListener textChangeListener;
  private RedoUndoHelper redoUndoHelper;
  private ToolbarController toolbarController;

  public InputParams(DialogType dialogType, FragmentManager fragmentManager, MainViewModel viewModel) {
    this.dialogType = dialogType;
    this.fragmentManager = fragmentManager;
    this.viewModel = viewModel;
  }

  public KnifeText getEditText() {
    return editText;
  }

  public void setEditText(KnifeText editText) {
    this.editText = editText;
  }

  public TextChangeListener getTextChangeListener() {
    return textChangeListener;
  }

  public void setTextChangeListener(TextChangeListener textChangeListener) {
    this.textChangeListener = textChangeListener;
  }

  public RedoUndoHelper getRedoUndoHelper() {
    return redoUndoHelper;
  }

  public void setRedoUndoHelper(RedoUndoHelper redoUndoHelper) {
    this.redoUndoHelper = redoUndoHelper;
  }

  public ToolbarController getToolbarController() {
    return toolbarController;
  }

  public void setToolbarController(ToolbarController toolbarController) {
    this.toolbarController = toolbarController;
  }
}
