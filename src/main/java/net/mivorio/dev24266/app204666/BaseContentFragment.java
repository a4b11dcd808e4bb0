package net.mivorio.dev24266.app204666;

import android.support.v4.app.Fragment;

/**
 * Base class of the content fragments.
 */
public class BaseContentFragment extends Fragment {
}
