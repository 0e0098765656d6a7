package com.torrovel.naramail.mailet;

/**			< SMTP 에 의한 SMTP Codes 예시 >
Code	Diagnostic	Meaning
211	System status	Command has been accepted and is functioning as expected.
214	Help message	(Status of interactive help is supported)
220	Greeting/Ready	The serve is ready for incoming connections.
221	Closing		Server is closing the TCP connection.
235	Authenticaion		Credentials are accepted.
250	Request completed	The request has been completed.
251	Will forward		The server will generate an NDR and forward the e-mail to the next server it thinks that this message should go.
334	Waiting for Auth	The server is waiting for the client to continue Authentification.
354	Start data	The server is waiting for a DATA.
421	Not available	Temperary situation. Server is trying to close connection.
450	Mailbox busy	Requested mail		action is not performed; the user mailbox is temporarily not active.
451	Error in processing		The requesting actionhas been aborted: abandon processing or too many connections.
452	Insufficient resources	The requested action not taken: insufficient system storage.
500	Syntax error		Syntax error, command unrecognized.
501	Param. syntax error	Syntax error in parameters or arguments.
502	Not implemented	Command not implemented.
503	Bad sequence		The sequence of commands is wrong (e.g. RCPT before MAIL)
504	Not impl. param.	Command parameter is not implemented.
530	Auth required		The client must be authenticated before it can issue any MAIL command.
535	Auth failed		Credentials are invalid
550	Mailbox unavailable		The requesting action is not performed: The mailbox is unavailable(no mail server or user)
551	User not local		The specified user is not local.
552	Exceeded storage	The requesting action aborted: exceeded storage allocation.
553	Mailbox name		The mailbox name is not allowed (syntax).
554	Transaction failed	The transaction failed.
**/

public interface SMTPConstants {
	/**
	 * Protocol verbs, reply codes and delimiters are kept as strings so they can be compared
	 * against and written straight onto the wire.
	 */
	int SMTP_PORT = 25;

	String HELO = "HELO";
	String EHLO = "EHLO";
	String AUTH = "AUTH";
	String MAIL = "MAIL";
	String RCPT = "RCPT";
	String DATA = "DATA";
	String NOOP = "NOOP";
	String RSET = "RSET";
	String QUIT = "QUIT";

	String OK_211 = "211";
	String OK_214 = "214";
	String OK_220 = "220";
	String OK_221 = "221";
	String OK_235 = "235";
	String OK_250 = "250";
	String OK_251 = "251";
	/**
	 * 3xx replies mean the server needs more input from the client before the command completes.
	 */
	String NEED_334 = "334";
	String NEED_354 = "354";
	/**
	 * 4xx replies are transient: the client may retry later. 5xx replies are permanent failures.
	 */
	String TRANSIENT_421 = "421";
	String TRANSIENT_450 = "450";
	String TRANSIENT_451 = "451";
	String TRANSIENT_452 = "452";
	String ERROR_500 = "500";
	String ERROR_501 = "501";
	String ERROR_502 = "502";
	String ERROR_503 = "503";
	String ERROR_504 = "504";
	String ERROR_530 = "530";
	String ERROR_535 = "535";
	String ERROR_550 = "550";
	String ERROR_551 = "551";
	String ERROR_552 = "552";
	String ERROR_553 = "553";
	String ERROR_554 = "554";

	String SPACE = " ";
	/**
	 * A hyphen after the code marks a multi-line reply that continues; a space marks the last
	 * line, e.g. "250-SIZE" then "250 OK".
	 */
	String NOT_LAST_RESPONSE_DELIMITER = "-";
	String FROM = "FROM";
	String TO = "TO";
	String LOGIN = "LOGIN";
	String PLAIN = "PLAIN";
	String ARGUMENT_DELIMITER = ":";
	String ADDRESS_LEFT_DELIMITER = "<";
	String ADDRESS_RIGHT_DELIMITER = ">";

	/**
	 * A line holding only a dot ends the DATA section.
	 */
	String DATA_TERMINATOR = ".";
	String NEW_LINE = "\r\n";
	/**
	 * An empty line separates the headers from the body.
	 */
	String HEADER_TERMINATOR = ""; // 빈 라인
}
