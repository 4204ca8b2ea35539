// Stand-in for android.databinding.DataBindingComponent of the data binding runtime
// (com.android.databinding:library, not served). The app declares no binding adapters, so the
// component has no members; it is handed through to the binding constructors.
package android.databinding;

public interface DataBindingComponent {
}
