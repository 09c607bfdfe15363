/*
 * Unchecked exception with no message or state; inside this package its simple name takes
 * precedence over java.lang.UnsupportedOperationException.
 */
package syvario.common;

/**
 * No serialVersionUID is declared, so the serialization warning is silenced.
 */
@SuppressWarnings("serial")
class UnsupportedOperationException extends RuntimeException
{
}
