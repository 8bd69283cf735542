/*
 * Chainable holder for one fragment transition: a tag, the fragment, optional arguments and two
 * flags, with each setter returning this. The defaults are createNewInstance false and
 * addToBackStack true, and arguments stays null until setArgs is called.
 */
package de.solrera.fobi;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class FragmentIntent {
    String tag;
    Fragment newFragment;
    Bundle arguments;
    boolean createNewInstance;
    boolean addToBackStack;

    public FragmentIntent(String pTag, Fragment pNewFragment){
        tag = pTag;
        newFragment = pNewFragment;
        createNewInstance = false;
        addToBackStack = true;
    }

    public FragmentIntent setArgs(Bundle pArguments){
        arguments = pArguments;

        return this;
    }

    public FragmentIntent createNewInstance(boolean pCreateNewInstance){
        createNewInstance = pCreateNewInstance;

        return this;
    }

    public FragmentIntent addToBackStack(boolean pAddToBackStack){
        addToBackStack = pAddToBackStack;

        return this;
    }
}
