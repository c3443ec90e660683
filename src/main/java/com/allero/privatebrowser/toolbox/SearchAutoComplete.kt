/*
 * Declares an empty class with no constructor parameters, members or behavior.
 */
package com.allero.privatebrowser.toolbox

class SearchAutoComplete
