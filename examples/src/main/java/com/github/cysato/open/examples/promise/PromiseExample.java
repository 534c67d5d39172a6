package com.github.cysato.open.examples.promise;

import com.github.cysato.open.http.promise.AutoClosePromiseResponse;
import com.github.cysato.open.http.promise.ProcessResult;
import com.github.cysato.open.http.promise.QueryKey;
import com.github.cysato.open.http.promise.TargetRequest;
import com.github.cysato.open.http.standard.HttpClient;
import com.github.cysato.open.http.standard.HttpRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * POSTs each command-line item to example.target-url. A failed send is stored in MariaDB and the
 * promise loop re-sends it until the target answers 200; the application keeps running for that.
 */
@SpringBootApplication
public class PromiseExample {

	public static void main(String[] args) {
		ConfigurableApplicationContext context = SpringApplication.run(PromiseExample.class, args);
		ItemRequest itemRequest = context.getBean(ItemRequest.class);
		// options such as --example.target-url=... configure; the other arguments are the items
		for (String item : context.getBean(ApplicationArguments.class).getNonOptionArgs()) {
			itemRequest.request(item);
		}
	}

	@Bean
	public ItemRequest itemRequest() {
		return new ItemRequest();
	}

	public static class ItemRequest extends TargetRequest<String> {

		@Value("${example.target-url}")
		private String targetUrl;

		@Override
		protected HttpRequest buildRequest(String item) {
			return HttpClient.post(targetUrl).requestBody(item).contentType("text/plain; charset=UTF-8");
		}

		@Override
		protected QueryKey getQueryKey(String item) {
			return new QueryKey(item, null, null);
		}

		@Override
		protected ProcessResult process(AutoClosePromiseResponse httpResponse) {
			return httpResponse.isSuccess() ? ProcessResult.SUCCESS : ProcessResult.FAIL;
		}
	}
}
