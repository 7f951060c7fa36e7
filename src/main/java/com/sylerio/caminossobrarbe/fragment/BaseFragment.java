/*
 * Empty Fragment subclass that adds no fields or behaviour of its own.
 */
package com.sylerio.caminossobrarbe.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

}
