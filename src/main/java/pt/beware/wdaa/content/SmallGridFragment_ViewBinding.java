/*
 * Wires a SmallGridFragment's grid and header fields to the views in a ButterKnife source, then
 * lets unbind null them again. The constructor assigns both fields on the target; unbind clears
 * them and drops the target, so each binding can be unbound only once.
 */
package pt.beware.wdaa.content;

import android.widget.GridView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.R;

public class SmallGridFragment_ViewBinding<T extends SmallGridFragment> implements Unbinder {
  protected T target;

  /**
   * Both lookups are required: the layout must hold the grid and the header.
   */
  public SmallGridFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.gridView = finder.findRequiredViewAsType(source, R.id.grid, "field 'gridView'", GridView.class);
    target.headerView = finder.findRequiredViewAsType(source, R.id.header, "field 'headerView'", TextView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.gridView = null;
    target.headerView = null;

    // With the target gone, any later unbind call reaches the check above and throws.
    this.target = null;
  }
}
