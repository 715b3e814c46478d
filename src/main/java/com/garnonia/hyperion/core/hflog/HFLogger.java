/*
 * Exposes static logging calls that fan out to every registered LogTree. plant adds trees to a
 * shared CopyOnWriteArrayList, and uproot or uprootAll remove them. Each static method hands its
 * arguments unchanged to broadcaster, which calls the same overload on each non-null tree in the
 * order planted. With no trees planted every call does nothing, and because plant accepts
 * duplicates, a tree planted twice gets each call twice. The class holds only static state and
 * cannot be instantiated.
 */
package com.garnonia.hyperion.core.hflog;

import java.util.concurrent.CopyOnWriteArrayList;

public class HFLogger {

    /**
     * Shared registry read by every broadcaster loop; copy-on-write lets log calls iterate without
     * locking while plant and uproot change it, at the cost of copying the array on each change.
     * Being protected, it is also reachable from package code outside plant.
     */
    protected static final CopyOnWriteArrayList<LogTree> trees = new CopyOnWriteArrayList<>();
    // Forwards every call to all planted trees.
    private static final LogTree broadcaster = new LogTree() {
        @Override
        public void v(String message) {
            // The loop walks a snapshot of the list, so a tree planted or uprooted while it runs is
            // reached, or left out, from the next call on.
            for (LogTree tree : trees) {
                // plant never adds null, but the list accepts null and is reachable elsewhere in
                // the package, so each loop skips null entries instead of throwing
                // NullPointerException.
                if(null != tree) {
                    // If a tree throws, the loop stops: later trees miss this message and the
                    // exception reaches the caller of HFLogger.
                    tree.v(message);
                }
            }
        }

        @Override
        public void v(String tag, String message) {
            // Tag overloads pass the caller's tag on as given, including null; the broadcaster
            // adds no tag of its own.
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.v(tag, message);
                }
            }
        }

        @Override
        public void v(String message, int deep) {
            // The int is forwarded without any range check; each tree decides what it means.
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.v(message, deep);
                }
            }
        }

        @Override
        public void v(String tag, String message, int deep) {
            // All arguments go on in the caller's order; deep here lines up with LogTree's line
            // parameter by position only.
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.v(tag, message, deep);
                }
            }
        }

        // The i, d, w, e and wtf groups repeat the four v shapes exactly, so a new overload in
        // LogTree needs a matching loop here and a static wrapper below.
        @Override
        public void i(String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.i(message);
                }
            }
        }

        @Override
        public void i(String tag, String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.i(tag, message);
                }
            }
        }

        @Override
        public void i(String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.i(message, deep);
                }
            }
        }

        @Override
        public void i(String tag, String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.i(tag, message, deep);
                }
            }
        }

        // Debug calls follow the same path as every other level; the broadcaster never filters by
        // level, so a tree that wants to must do so itself.
        @Override
        public void d(String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.d(message);
                }
            }
        }

        @Override
        public void d(String tag, String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.d(tag, message);
                }
            }
        }

        @Override
        public void d(String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.d(message, deep);
                }
            }
        }

        @Override
        public void d(String tag, String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.d(tag, message, deep);
                }
            }
        }

        @Override
        public void w(String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.w(message);
                }
            }
        }

        @Override
        public void w(String tag, String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.w(tag, message);
                }
            }
        }

        @Override
        public void w(String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.w(message, deep);
                }
            }
        }

        @Override
        public void w(String tag, String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.w(tag, message, deep);
                }
            }
        }

        @Override
        public void e(String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.e(message);
                }
            }
        }

        @Override
        public void e(String tag, String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.e(tag, message);
                }
            }
        }

        @Override
        public void e(String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.e(message, deep);
                }
            }
        }

        @Override
        public void e(String tag, String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.e(tag, message, deep);
                }
            }
        }

        // The exception goes to each tree as is; no message or tag is built here.
        @Override
        public void e(Exception throwable) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.e(throwable);
                }
            }
        }

        @Override
        public void e(String message, Exception throwable) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.e(message, throwable);
                }
            }
        }

        // The only overload with tag, message and exception also takes the int; there is no
        // tag-and-exception form without it.
        @Override
        public void e(String tag, String message, Exception throwable, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.e(tag, message, throwable, deep);
                }
            }
        }

        // wtf is forwarded exactly like the other levels, so any special handling for it lives in
        // the trees.
        @Override
        public void wtf(String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.wtf(message);
                }
            }
        }

        @Override
        public void wtf(String tag, String message) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.wtf(tag, message);
                }
            }
        }

        @Override
        public void wtf(String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.wtf(message, deep);
                }
            }
        }

        @Override
        public void wtf(String tag, String message, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.wtf(tag, message, deep);
                }
            }
        }

        // JSON text is forwarded raw, with no parsing or validation; malformed input reaches each
        // tree unchanged.
        @Override
        public void json(String json) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.json(json);
                }
            }
        }

        @Override
        public void json(String tag, String json) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.json(tag, json);
                }
            }
        }

        @Override
        public void json(String tag, String json, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.json(tag, json, deep);
                }
            }
        }

        // xml has a (xml, int) form that json lacks, so an untagged call with an int exists only
        // for XML.
        @Override
        public void xml(String xml) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.xml(xml);
                }
            }
        }

        @Override
        public void xml(String tag, String xml) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.xml(tag, xml);
                }
            }
        }

        @Override
        public void xml(String xml, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.xml(xml, deep);
                }
            }
        }

        @Override
        public void xml(String tag, String xml, int deep) {
            for (LogTree tree : trees) {
                if(null != tree) {
                    tree.xml(tag, xml, deep);
                }
            }
        }
    };

    public static void plant(LogTree tree) {
        // Refusing broadcaster keeps it out of its own list; planted, it would call itself from
        // inside its loop and recurse until StackOverflowError. No duplicate check is made.
        if (tree != null && broadcaster != tree) {
            trees.add(tree);
        }
    }

    /**
     * Matches by identity, not equals, and removes only the first occurrence, so a tree planted
     * twice needs two calls. Throws IllegalArgumentException when the tree is not planted,
     * including for null. Removals run one at a time, so the index found is still the tree's.
     */
    public static synchronized void uproot(LogTree tree) {
        for (int i = 0, size = trees.size(); i < size; i++) {
            if (trees.get(i) == tree) {
                trees.remove(i);
                return;
            }
        }
        // The message uses the tree's toString, so null gives 'not planted:null'.
        throw new IllegalArgumentException("Cannot uproot tree which is not planted:" + tree);
    }

    /**
     * Clearing swaps in an empty array; loops already running finish over their old snapshot, so a
     * message in flight can still reach a removed tree.
     */
    public static synchronized void uprootAll() {
        trees.clear();
    }

    /**
     * Each static method below is a one-line pass-through to the matching broadcaster overload;
     * arguments, including null, are not checked here.
     */
    public static void v(String message) {
        broadcaster.v(message);
    }

    public static void v(String tag, String message) {
        broadcaster.v(tag, message);
    }

    public static void v(String message, int deep) {
        broadcaster.v(message, deep);
    }

    public static void v(String tag, String message, int deep) {
        broadcaster.v(tag, message, deep);
    }

    public static void i(String message) {
        broadcaster.i(message);
    }

    public static void i(String tag, String message) {
        broadcaster.i(tag, message);
    }

    public static void i(String message, int deep) {
        broadcaster.i(message, deep);
    }

    public static void i(String tag, String message, int deep) {
        broadcaster.i(tag, message, deep);
    }

    public static void d(String message) {
        broadcaster.d(message);
    }

    public static void d(String tag, String message) {
        broadcaster.d(tag, message);
    }

    public static void d(String message, int deep) {
        broadcaster.d(message, deep);
    }

    public static void d(String tag, String message, int deep) {
        broadcaster.d(tag, message, deep);
    }

    public static void w(String message) {
        broadcaster.w(message);
    }

    public static void w(String tag, String message) {
        broadcaster.w(tag, message);
    }

    public static void w(String message, int deep) {
        broadcaster.w(message, deep);
    }

    public static void w(String tag, String message, int deep) {
        broadcaster.w(tag, message, deep);
    }

    public static void e(String message) {
        broadcaster.e(message);
    }

    public static void e(String tag, String message) {
        broadcaster.e(tag, message);
    }

    public static void e(String message, int deep) {
        broadcaster.e(message, deep);
    }

    public static void e(String tag, String message, int deep) {
        broadcaster.e(tag, message, deep);
    }

    /**
     * A literal e(null) does not compile because e(String) and e(Exception) both match; a typed
     * null variable picks the overload by its declared type.
     */
    public static void e(Exception throwable) {
        broadcaster.e(throwable);
    }

    public static void e(String message, Exception throwable) {
        broadcaster.e(message, throwable);
    }

    public static void e(String tag, String message, Exception throwable, int deep) {
        broadcaster.e(tag, message, throwable, deep);
    }

    public static void wtf(String message) {
        broadcaster.wtf(message);
    }

    public static void wtf(String tag, String message) {
        broadcaster.wtf(tag, message);
    }

    public static void wtf(String message, int deep) {
        broadcaster.wtf(message, deep);
    }

    public static void wtf(String tag, String message, int deep) {
        broadcaster.wtf(tag, message, deep);
    }

    public static void json(String json) {
        broadcaster.json(json);
    }

    public static void json(String tag, String json) {
        broadcaster.json(tag, json);
    }

    public static void json(String tag, String json, int deep) {
        broadcaster.json(tag, json, deep);
    }

    public static void xml(String xml) {
        broadcaster.xml(xml);
    }

    public static void xml(String tag, String xml) {
        broadcaster.xml(tag, xml);
    }

    public static void xml(String xml, int deep) {
        broadcaster.xml(xml, deep);
    }

    /**
     * Last of the wrappers; together they mirror every LogTree method one for one in name and
     * signature.
     */
    public static void xml(String tag, String xml, int deep) {
        broadcaster.xml(tag, xml, deep);
    }

    /**
     * Throwing, rather than only being private, also stops instantiation through reflection with
     * setAccessible.
     */
    private HFLogger() {
        throw new AssertionError("No instance.");
    }
}
