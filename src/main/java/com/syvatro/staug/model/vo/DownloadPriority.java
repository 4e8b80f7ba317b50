/*
 * Three download priority levels, each holding a lowercase label that toString returns and
 * fromString matches regardless of case.
 */
package com.syvatro.staug.model.vo;

public enum DownloadPriority
{
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String _priority;

    DownloadPriority(String priority)
    {
        _priority = priority;
    }

    @Override
    public String toString()
    {
        return _priority;
    }

    /**
     * Returns null for null input or for text that matches no label, so "High" gives HIGH but
     * "urgent" gives null.
     */
    public static DownloadPriority fromString(String priority)
    {
        DownloadPriority downloadPriority = null;

        if (null != priority)
        {
            DownloadPriority[] choices = DownloadPriority.values();
            for (DownloadPriority choice : choices)
            {
                if (priority.equalsIgnoreCase(choice.toString()))
                {
                    downloadPriority = choice;
                    break;
                }
            }
        }

        return downloadPriority;
    }
}
