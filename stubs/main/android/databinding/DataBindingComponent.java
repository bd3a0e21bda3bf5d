// Stand-in for the data binding runtime (com.android.databinding:library), which no registry
// serves: only what this project calls.
package android.databinding;

public interface DataBindingComponent {
}
