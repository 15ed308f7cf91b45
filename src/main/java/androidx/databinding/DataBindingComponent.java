package androidx.databinding;

/**
 * Written by hand in the shape the data-binding compiler generates (no data-binding compiler in
 * this build): the app has no instance binding adapters, so the component has no getters.
 */
public interface DataBindingComponent {
}
